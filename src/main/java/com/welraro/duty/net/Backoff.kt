/*
 * Turns failure count, kind and validation into the next beat's wait: a base from MISSING_MS,
 * CAP_MS or the steps, jittered, then AUTH-capped; no state is kept.
 */
package com.welraro.duty.net

import com.welraro.duty.FailKind
import kotlin.math.roundToLong

/**
 * Retry delays with backoff and jitter.
 *
 * Three kinds of failure, three cadences:
 * - [FailKind.MISSING]: a fixed long wait of [MISSING_MS].
 * - [FailKind.AUTH]: plain backoff, never longer than the [CAP_MS] cap.
 * - Everything else: plain backoff; once [UNVALIDATED_AFTER] failures in a row have
 *   been observed and the credential has not been validated, wait [CAP_MS].
 *
 * ±[JITTER] jitter spreads out phones that would otherwise retry at the same time.
 */
object Backoff {
    const val MISSING_MS: Long = 5 * 60_000L
    const val CAP_MS: Long = 60_000L
    const val UNVALIDATED_AFTER: Int = 3
    const val JITTER: Double = 0.2

    /** The backoff steps in milliseconds: 5s, 10s, 20s, 40s, 1m, 1m… */
    private val STEPS_MS = longArrayOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L)

    /** @return the base backoff (before jitter) for the Nth consecutive failure, N≥1. */
    fun baseMs(failures: Int): Long = STEPS_MS[(failures - 1).coerceIn(0, STEPS_MS.lastIndex)]

    /**
     * @param failures consecutive failures including the latest one (≥ 1)
     * @param unit uniform random number in 0.0..1.0; injected so the function is testable
     * @return the wait in milliseconds before the next beat
     */
    fun delayMs(failures: Int, kind: FailKind, validated: Boolean, unit: Double): Long {
        val base = when {
            kind == FailKind.MISSING -> MISSING_MS
            // MISSING is checked first and wins; a third unvalidated failure waits 60000 instead
            // of the 20000 step.
            failures >= UNVALIDATED_AFTER && !validated -> CAP_MS
            else -> baseMs(failures)
        }
        // The factor spans 0.8 to 1.2: unit 0.5 gives 1.0, so a second failure waits exactly
        // 10000.
        val jittered = (base * (0.8 + 0.4 * unit.coerceIn(0.0, 1.0))).roundToLong()
        // The cap comes after jitter: a sixth failure with unit 1.0 gives 72000, cut to 60000;
        // other kinds may reach 72000.
        if (kind == FailKind.AUTH) return minOf(jittered, CAP_MS)
        return jittered
    }
}

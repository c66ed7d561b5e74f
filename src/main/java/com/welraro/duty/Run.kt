/*
 * Holds every piece of a live run's state in one immutable value, so any change means building a
 * new copy. The companion's begin builds the first value, and later states come from copying it.
 * The carrying flag and the order number are always read from the session rather than stored on
 * the run. The app's own problems and the probes' problems are kept in separate sets and only
 * combined when read.
 */
package com.welraro.duty

import com.welraro.duty.location.MotionClassifier

/** Immutable state of a live run. */
data class Run(
    val session: SessionConfig,
    val startedAt: Long,
    val carryingSetAfter: Long = 0L,
    val visible: Boolean = false,
    val screenOn: Boolean = true,
    val deepIdle: Boolean = false,
    val power: PowerState = PowerState(),
    val network: NetState = NetState(),
    val locationOn: Boolean = true,
    /** Problems detected by the app itself. */
    val problems: Set<Problem> = emptySet(),
    /** Problems reported by background probes. */
    val probeProblems: Set<Problem> = emptySet(),
    val failures: Int = 0,
    val lastSyncAt: Long? = null,
    val lastSyncOk: Boolean = false,
    val lastSyncOkAt: Long? = null,
    val lastAttemptAt: Long? = null,
    val lastTickAt: Long,
    val nextTickAt: Long,
    val syncNo: Long = 0,
    val inFlight: InFlight? = null,
    val syncSoon: Boolean = false,
    val nowFixPending: Boolean = false,
    val lastAccepted: Fix? = null,
    val lastFix: Fix? = null,
    val fixAvailable: Boolean = true,
    val noFixSince: Long? = null,
    val motion: MotionClassifier,
    val available: Boolean? = null,
    val restoring: Boolean = false,
    val reports: List<PendingReport> = emptyList(),
    val bubbleSuppressedUntil: Long = 0L,
    val mode: Mode = Mode.MOVING,
    val tickMs: Long = 0L,
    val policy: WakePolicy = WakePolicy.IDLE,
    val request: LocParams? = null,
    val longWake: Boolean = false,
    val alarm: AlarmPlan? = null,
    val bubbleShown: Boolean = false,
    val keepWarm: Boolean = false,
    val alarmCap: Long? = null,
) {
    /**
     * Changes only when a copy gets a new session; carryingSetAfter is a separate field and is not
     * consulted here.
     */
    val carrying: Boolean get() = session.carrying

    /**
     * Null whenever the session's orderNumber is null.
     */
    val orderNumber: Long? get() = session.orderNumber

    /** Both problem sets merged into one list. */
    val allProblems: List<Problem> get() = Problem.merge(problems, probeProblems)

    companion object {
        // startedAt, lastTickAt and nextTickAt all start at now, so the first tick is due at once:
        // begin(s, 1000, false) gives 1000 for all three. Every other field takes its default,
        // such as zero failures, Mode.MOVING, WakePolicy.IDLE and no inFlight.
        fun begin(session: SessionConfig, now: Long, restoring: Boolean) = Run(
            session = session,
            startedAt = now,
            lastTickAt = now,
            nextTickAt = now,
            motion = MotionClassifier.start(now),
            restoring = restoring,
        )
    }
}

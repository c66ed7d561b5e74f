/*
 * Decides whether the device is moving from a stream of fixes. Each fix is tested for reliable
 * speed or for displacement against up to 8 earlier fixes. A positive test moves lastEvidenceAt
 * forward. isMoving stays true until stillAfterMs passes without new evidence, and start seeds
 * that time with the start instant.
 */
package com.welraro.duty.location

import com.welraro.duty.Fix
import com.welraro.duty.Geo

// Tracks the latest evidence of real movement, from speed or from
// displacement between recent fixes. Immutable: add returns a new instance.
data class MotionClassifier(
    val recent: List<Fix> = emptyList(),
    // elapsedMs of the latest fix that showed movement.
    val lastEvidenceAt: Long,
) {
    /**
     * With lastEvidenceAt 1000, now 61000 and stillAfterMs 60000, 60000 < 60000 is false, so the
     * device counts as still.
     */
    fun isMoving(nowElapsedMs: Long, stillAfterMs: Long) = nowElapsedMs - lastEvidenceAt < stillAfterMs

    // Keeps the last KEEP fixes and moves lastEvidenceAt forward when the
    // new fix shows movement.
    fun add(fix: Fix, stillMode: Boolean): MotionClassifier {
        // Evidence is tested against recent before the new fix is appended, so the fix is never
        // compared with itself.
        val moving = hasMovingEvidence(fix, stillMode)
        return copy(
            recent = (recent + fix).takeLast(KEEP),
            lastEvidenceAt = if (moving) maxOf(lastEvidenceAt, fix.elapsedMs) else lastEvidenceAt,
        )
    }

    fun hasMovingEvidence(fix: Fix, stillMode: Boolean): Boolean =
        hasSpeedEvidence(fix) || recent.any { displaced(it, fix, stillMode) }

    private fun hasSpeedEvidence(f: Fix): Boolean {
        val speed = f.speedMps ?: return false
        if (speed < SPEED_MPS) return false
        // Without a speed accuracy, the position accuracy has to vouch for it.
        val err = f.speedAccuracyMps
        // A speed of 3 m/s with no speed accuracy passes only if the position accuracy is at most
        // 50 m; a missing position accuracy fails.
        return if (err != null) err <= SPEED_ACCURACY_MPS
        else (f.accuracyM ?: Double.MAX_VALUE) <= NO_SPEED_ACCURACY_MAX_M
    }

    /**
     * For a pair within 120 s with accuracies of 30 m and 25 m, the threshold is max(40, 55) = 55
     * m, or 100 m in still mode; a missing accuracy counts as 0.
     */
    private fun displaced(older: Fix, newer: Fix, stillMode: Boolean) =
        kotlin.math.abs(older.elapsedMs - newer.elapsedMs) <= PAIR_WINDOW_MS &&
            Geo.distanceM(older, newer) >= maxOf(
                if (stillMode) MIN_DISPLACEMENT_STILL_M else MIN_DISPLACEMENT_M,
                (older.accuracyM ?: 0.0) + (newer.accuracyM ?: 0.0),
            )

    companion object {
        const val SPEED_MPS = 2.5
        const val SPEED_ACCURACY_MPS = 1.5
        const val NO_SPEED_ACCURACY_MAX_M = 50.0
        const val MIN_DISPLACEMENT_M = 40.0
        const val MIN_DISPLACEMENT_STILL_M = 100.0
        const val PAIR_WINDOW_MS = 120_000L
        const val KEEP = 8

        // Counts the start instant as the latest movement evidence.
        fun start(nowElapsedMs: Long) = MotionClassifier(lastEvidenceAt = nowElapsedMs)
    }
}

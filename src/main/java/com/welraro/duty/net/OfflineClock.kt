/*
 * Turns a stream of usable notes into outage lengths. note opens a stretch at the first not-usable
 * note and closes it at the first usable one after it, keeping the stretch's length and end time.
 * seconds reports the open stretch, else the closed one while inside the window, else zero.
 */
package com.welraro.duty.net

import kotlin.math.max

// How long the current outage has lasted, and the last one for `keepLastMs` after the line came back.
// It only clocks what it is told; whether the line is usable is the caller's judgment. Elapsed time only, never wall time.
internal class OfflineClock(private val keepLastMs: Long = LAST_STRETCH_KEPT_MS) {
    private var offlineSince: Long? = null // elapsedRealtime when the current outage began.
    private var lastStretchMs = 0L // the stretch that just ended, kept on show for `keepLastMs`.
    private var lastEndedAt: Long? = null

    fun note(usable: Boolean, nowElapsedMs: Long) {
        val since = offlineSince
        // A repeated "not usable" keeps the older mark.
        if (!usable && since == null) offlineSince = nowElapsedMs
        if (usable && since != null) {
            // If the stretch began at 5000 and ends at 65000, 60000 ms is stored and seconds gives
            // 60; max keeps a backwards reading from going negative.
            lastStretchMs = max(0L, nowElapsedMs - since)
            lastEndedAt = nowElapsedMs
            offlineSince = null
        }
    }

    fun seconds(nowElapsedMs: Long): Long {
        val since = offlineSince
        // The current outage wins; once it ends, the last stretch is reported until the window passes.
        if (since != null) return max(0L, nowElapsedMs - since) / 1000L
        val ended = lastEndedAt
        // The window is inclusive, so at exactly ended plus keepLastMs the last stretch still
        // shows.
        if (ended != null && nowElapsedMs - ended <= keepLastMs) return lastStretchMs / 1000L
        return 0L
    }

    companion object {
        const val LAST_STRETCH_KEPT_MS: Long = 10 * 60_000L // ten minutes.
    }
}

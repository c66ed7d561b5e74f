/*
 * Picks a beat's fixes: drops stale rows, orders the rest newest first, then thins older ones by
 * spacing.
 */
package com.welraro.duty.net

import com.welraro.duty.QueuedFix

/**
 * Builds the fixes of a single beat from the queue.
 *
 * Fixes older than [MAX_AGE_MS] are left out. The newest fix is always taken; of the
 * older ones, live fixes are taken regardless of spacing and the rest at most one per
 * [SPACING_MS], up to 30 fixes in all.
 */
object BatchBuilder {
    /** Points older than this are not sent. */
    const val MAX_AGE_MS = 24 * 60 * 60_000L

    /** One older point every 60 seconds at most. */
    const val SPACING_MS = 60_000L

    /** Older points per beat besides the newest one. */
    const val MAX_OLDER = 29

    fun build(rows: List<QueuedFix>, nowElapsedMs: Long): Batch {
        // Ties on elapsed time go to the higher id, so the first element is the newest.
        val fresh = rows
            .filter { it.ageMs(nowElapsedMs) <= MAX_AGE_MS }
            .sortedWith(compareByDescending<QueuedFix> { it.elapsedMs }.thenByDescending { it.id })
        if (fresh.isEmpty()) return Batch.EMPTY

        val picked = ArrayList<QueuedFix>(1 + MAX_OLDER)
        picked.add(fresh.first())

        var lastKept = fresh.first().elapsedMs
        for (fix in fresh.drop(1)) {
            // Stops at 30 fixes: the newest plus MAX_OLDER older ones.
            if (picked.size > MAX_OLDER) break
            // Live fixes are always kept; others only when far enough from the last
            // spaced one, which then becomes the new reference point.
            val spacedEnough = lastKept - fix.elapsedMs >= SPACING_MS
            if (!fix.now && !spacedEnough) continue
            picked.add(fix)
            // Unspaced live fixes leave the reference alone: newest at 200000, live at 170000,
            // plain at 140000 keeps all three.
            if (spacedEnough) lastKept = fix.elapsedMs
        }

        // The highest id is searched for because picks are ordered by time, not id.
        return Batch(picked, picked.maxOf { it.id }, picked.any { it.now })
    }
}

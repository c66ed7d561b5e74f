/*
 * Holds one beat's chosen fixes with the highest id and live flag that BatchBuilder derives.
 */
package com.welraro.duty.net

import com.welraro.duty.QueuedFix

/**
 * The fixes of a single beat.
 */
data class Batch(
    val fixes: List<QueuedFix>,
    /** The highest queue id in the batch. */
    val newestId: Long?,
    /** Whether any fix in the batch is a live ("now") one. */
    val hasNow: Boolean,
) {
    companion object {
        /**
         * Returned when nothing is fresh: no fixes, null id, no live fix.
         */
        val EMPTY = Batch(emptyList(), null, false)
    }
}

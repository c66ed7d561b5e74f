package com.welraro.duty

/**
 * A snapshot of everything needed to build one sync frame. [hasNowFix] is tracked separately from
 * [fixAvailable].
 */
data class SyncRequest(
    val no: Long,
    val session: SessionConfig,
    val mode: Mode,
    val problems: List<Problem>,
    /** The last known fix, or null. */
    val lastFix: Fix?,
    val fixAvailable: Boolean,
    val policy: WakePolicy,
    /** Whether the long wake lock was held when the request was built. */
    val longWakeHeld: Boolean,
    val visible: Boolean,
    val builtAt: Long,
    val hasNowFix: Boolean,
)

package com.welraro.duty

/**
 * Parameters of a location request. [visible] marks a request made while the app is on screen.
 */
data class LocParams(
    val accuracy: Accuracy,
    val intervalMs: Long,
    val minIntervalMs: Long,
    val maxAgeMs: Long,
    val visible: Boolean = false,
) {
    /** True when [other] asks for the same request, ignoring [visible]. */
    fun sameRequest(other: LocParams?): Boolean =
        other != null && accuracy == other.accuracy && intervalMs == other.intervalMs &&
            minIntervalMs == other.minIntervalMs && maxAgeMs == other.maxAgeMs
}

package com.welraro.duty

import kotlin.math.max

/** A fix as it sits in the local queue. */
data class QueuedFix(
    val id: Long,
    val boot: Int,
    val elapsedMs: Long,
    val wallMs: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val bearingDeg: Double? = null,
    val altitudeM: Double? = null,
    val provider: Provider,
    val mock: Boolean = false,
    val now: Boolean = false,
) {
    /**
     * Age relative to [nowElapsedMs] (an `elapsedRealtime` value). Clamped at 0 so it is
     * never negative.
     */
    fun ageMs(nowElapsedMs: Long): Long = max(0L, nowElapsedMs - elapsedMs)
}

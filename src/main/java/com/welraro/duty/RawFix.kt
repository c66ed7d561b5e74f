package com.welraro.duty

/**
 * A raw, unvalidated location fix.
 *
 * [elapsedNanos] is the monotonic capture time; [wallMs] is the capture wall-clock time.
 * [provider] is the reporting provider's name, [platform] and [mock] flag where the fix came
 * from, and [competing] marks a fix from a competing source.
 */
data class RawFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val speedAccuracyMps: Double? = null,
    val bearingDeg: Double? = null,
    val altitudeM: Double? = null,
    val elapsedNanos: Long,
    val wallMs: Long,
    val provider: String?,
    val platform: Boolean = false,
    val mock: Boolean = false,
    val competing: Boolean = false,
)

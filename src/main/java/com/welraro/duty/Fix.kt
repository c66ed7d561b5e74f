/*
 * Validates and serializes one location sample in two shapes: a compact JSON form that fromJson
 * reads back, and a smaller map for the JS layer. That map's age is computed against an elapsed
 * clock the caller passes in. Timing uses the elapsed-nanos stamp; wallMs is only carried along.
 */
package com.welraro.duty

import kotlin.math.max
import org.json.JSONObject

/**
 * One location sample. Position and optional values must be finite; the
 * constructor rejects NaN or Infinity.
 */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val speedAccuracyMps: Double? = null,
    val bearingDeg: Double? = null,
    val altitudeM: Double? = null,
    val elapsedNanos: Long,
    val wallMs: Long,
    val provider: Provider,
    val mock: Boolean = false,
) {
    init {
        require(lat.isFinite() && lng.isFinite()) { "fix position must be finite" }
        require(accuracyM.finiteOrNull() && speedMps.finiteOrNull() &&
                speedAccuracyMps.finiteOrNull() && bearingDeg.finiteOrNull() &&
                altitudeM.finiteOrNull()) { "fix values must be finite" }
    }

    /**
     * Integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    val elapsedMs: Long get() = elapsedNanos / NANOS_PER_MS

    /** Age at [nowElapsedMs]; saturates at 0. */
    fun ageMs(nowElapsedMs: Long): Long = max(0L, nowElapsedMs - elapsedMs)

    /**
     * Keys: lat/lng/acc/spd/sacc/brg/alt (all optional), el (elapsedNanos),
     * wall, prov, mock. Unknown keys are ignored on read.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("lat", lat)
        put("lng", lng)
        // putOpt skips null values, so an absent optional field leaves no key and reads back as
        // null.
        putOpt("acc", accuracyM)
        putOpt("spd", speedMps)
        putOpt("sacc", speedAccuracyMps)
        putOpt("brg", bearingDeg)
        putOpt("alt", altitudeM)
        // el keeps full nanosecond precision; elapsedMs is derived from it only when needed.
        put("el", elapsedNanos)
        put("wall", wallMs)
        put("prov", provider.wire)
        put("mock", mock)
    }

    /** Shape handed to the JS layer. */
    fun toJs(nowElapsedMs: Long): Map<String, Any?> = mapOf(
        "lat" to lat,
        "lng" to lng,
        "accuracy" to accuracyM,
        "ageMs" to ageMs(nowElapsedMs).toDouble(),
        "provider" to provider.wire,
        "mock" to mock,
    )

    companion object {
        const val NANOS_PER_MS = 1_000_000L

        // Nulls pass; only values that are present must be finite.
        private fun Double?.finiteOrNull(): Boolean = this == null || isFinite()

        fun fromJson(o: JSONObject?): Fix? {
            if (o == null) return null
            // Without both coordinates there is no usable position, so the whole record is
            // rejected as null rather than defaulted.
            val lat = o.optDoubleOrNull("lat") ?: return null
            val lng = o.optDoubleOrNull("lng") ?: return null
            // Missing el or wall default to 0 and missing mock to false. The init checks still
            // apply here, so if a non-finite value gets through, fromJson throws rather than
            // returning null.
            return Fix(
                lat = lat,
                lng = lng,
                accuracyM = o.optDoubleOrNull("acc"),
                speedMps = o.optDoubleOrNull("spd"),
                speedAccuracyMps = o.optDoubleOrNull("sacc"),
                bearingDeg = o.optDoubleOrNull("brg"),
                altitudeM = o.optDoubleOrNull("alt"),
                elapsedNanos = o.optLongOrNull("el") ?: 0L,
                wallMs = o.optLongOrNull("wall") ?: 0L,
                provider = Provider.fromWire(o.optStringOrNull("prov")),
                mock = o.optBoolOrNull("mock") ?: false,
            )
        }
    }
}

/*
 * Copies a platform Location into a RawFix field by field. Every optional reading the Location
 * lacks becomes null rather than its default value. Speed accuracy and the mock flag go through
 * version checks because their accessors differ by API level.
 */
package com.welraro.duty.location

import android.location.Location
import android.os.Build
import com.welraro.duty.RawFix

/** Unwraps a platform [Location] into a [RawFix]. */
object RawFixes {

    fun from(location: Location, platform: Boolean, competing: Boolean = false) = RawFix(
        lat = location.latitude,
        lng = location.longitude,
        accuracyM = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
        speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
        speedAccuracyMps = speedAccuracy(location),
        bearingDeg = if (location.hasBearing()) location.bearing.toDouble() else null,
        altitudeM = if (location.hasAltitude()) location.altitude else null,
        elapsedNanos = location.elapsedRealtimeNanos,
        wallMs = location.time,
        provider = location.provider,
        platform = platform,
        mock = mockFlag(location),
        competing = competing,
    )

    /**
     * Available only from API 26; older devices always yield null.
     */
    private fun speedAccuracy(location: Location): Double? =
        if (Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy()) {
            location.speedAccuracyMetersPerSecond.toDouble()
        } else null

    /** isMock from API 31, the deprecated flag below. */
    private fun mockFlag(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= 31) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
}

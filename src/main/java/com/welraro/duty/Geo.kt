/*
 * Computes great-circle distance on a spherical Earth, either between two raw degree coordinates
 * or between two fixes.
 */
package com.welraro.duty

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Haversine distance in meters. */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_008.8

    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = phi2 - phi1
        val dLambda = Math.toRadians(lng2 - lng1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
            cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        // Floating-point error can push a slightly above 1 for near-antipodal points; clamping
        // keeps sqrt and asin in their domain.
        return asin(sqrt(min(1.0, a))) * (2 * EARTH_RADIUS_M)
    }

    fun distanceM(a: Fix, b: Fix): Double = distanceM(a.lat, a.lng, b.lat, b.lng)
}

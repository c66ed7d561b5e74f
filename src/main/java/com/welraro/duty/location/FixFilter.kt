/*
 * Validates raw location readings and decides whether each becomes an accepted fix, a
 * heartbeat-only fix, or is dropped. It compares each reading with the last accepted fix and the
 * elapsed-realtime clock. toFix first normalises fields and rejects impossible coordinates. judge
 * then applies its checks in a fixed order, so the first rule that fails names the reason.
 */
package com.welraro.duty.location

import com.welraro.duty.Fix
import com.welraro.duty.Geo
import com.welraro.duty.Provider
import com.welraro.duty.RawFix
import com.welraro.duty.location.Judgement.Why
import kotlin.math.abs

/**
 * The rules that turn raw fixes into Fixes and judge them.
 * Stateless: every input arrives as a parameter.
 */
internal object FixFilter {
  const val MAX_AGE_MS = 120_000L
  const val MAX_ACCURACY_M = 1000.0
  const val TELEPORT_MPS = 70.0          // ~250 km/h
  const val TELEPORT_ACCURACY_M = 50.0
  const val BETTER_WINDOW_MS = 60_000L
  const val BETTER_TIE_M = 10.0
  const val PLATFORM_NO_ACCURACY_M = 1000.0

  /** nowElapsedMs = the current elapsed-realtime clock in ms. */
  fun judge(
    raw: RawFix,
    lastAccepted: Fix?,
    nowElapsedMs: Long,
  ): Judgement {
    val fix = toFix(raw) ?: return Judgement.Drop(Why.INVALID)
    if (lastAccepted != null && fix.elapsedNanos == lastAccepted.elapsedNanos)
      return Judgement.Drop(Why.DUPLICATE)
    // Old or coarse fixes still show the source is alive, so they become HeartbeatOnly rather than
    // Drop; a fix with no accuracy passes the accuracy check as 0.0.
    if (fix.ageMs(nowElapsedMs) > MAX_AGE_MS) return Judgement.HeartbeatOnly(fix, Why.TOO_OLD)
    if ((fix.accuracyM ?: 0.0) > MAX_ACCURACY_M) return Judgement.HeartbeatOnly(fix, Why.INACCURATE)
    if (lastAccepted != null && isTeleport(fix, lastAccepted)) return Judgement.Drop(Why.TELEPORT)
    // Only when sources compete and the provider differs must the new fix win better(); a fix from
    // the same provider is accepted without comparison.
    if (
      raw.competing &&
      lastAccepted != null &&
      fix.provider != lastAccepted.provider &&
      better(fix, lastAccepted) != fix
    )
      return Judgement.Drop(Why.NOT_BETTER)
    return Judgement.Accept(fix)
  }

  /** The more accurate of two fixes; accuracy ties and fixes far apart in time fall to the newer. */
  fun better(a: Fix, b: Fix): Fix {
    val dt = a.elapsedMs - b.elapsedMs
    if (dt > BETTER_WINDOW_MS) return a // b stale → a wins
    if (dt < -BETTER_WINDOW_MS) return b // a stale → b wins
    val accA = a.accuracyM ?: Double.MAX_VALUE
    val accB = b.accuracyM ?: Double.MAX_VALUE
    // Example: a taken 30 s after b with accuracies 25 and 20 m differs by 5, which is within 10,
    // so the newer a wins; with 40 and 20 m, b wins.
    val newer = if (dt >= 0) a else b
    return when {
      abs(accA - accB) <= BETTER_TIE_M -> newer
      accA < accB -> a
      else -> b
    }
  }

  internal fun toFix(raw: RawFix): Fix? {
    if (!raw.lat.isFinite() || !raw.lng.isFinite()) return null
    if (raw.lat == 0.0 && raw.lng == 0.0) return null // Null Island
    if (raw.lat !in -90.0..90.0 || raw.lng !in -180.0..180.0) return null
    // A negative accuracy is invalid; platform fixes without one get a pessimistic default.
    val acc = finite(raw.accuracyM)?.takeIf { it >= 0.0 }
      ?: if (raw.platform) PLATFORM_NO_ACCURACY_M else null
    return Fix(
      lat = raw.lat,
      lng = raw.lng,
      accuracyM = acc,
      speedMps = finite(raw.speedMps)?.takeIf { it >= 0.0 },
      speedAccuracyMps = finite(raw.speedAccuracyMps)?.takeIf { it >= 0.0 },
      bearingDeg = finite(raw.bearingDeg),
      altitudeM = finite(raw.altitudeM),
      elapsedNanos = raw.elapsedNanos,
      wallMs = raw.wallMs,
      provider = Provider.fromWire(raw.provider),
      mock = raw.mock,
    )
  }

  private fun isTeleport(fix: Fix, previous: Fix): Boolean {
    // Fixes accurate to 50 m or better are never treated as teleports, while a missing accuracy
    // counts as worst and is always speed-checked. Example: 2 km in 20 s is 100 m/s, above 70, so
    // it is a teleport.
    if ((fix.accuracyM ?: Double.MAX_VALUE) <= TELEPORT_ACCURACY_M) return false
    val dtSec = (fix.elapsedMs - previous.elapsedMs) / 1000.0
    if (dtSec <= 0) return false
    return Geo.distanceM(fix, previous) / dtSec > TELEPORT_MPS
  }

  private fun finite(v: Double?) = v?.takeIf { it.isFinite() }
}

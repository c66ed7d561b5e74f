/*
 * Streams location fixes from the platform providers to a FixSink. It handles provider
 * registration, a stall watchdog and availability reporting. start checks permission, sizes the
 * stall timeout, moves the timer to the given looper, registers the wanted providers through
 * request, arms the timer and reports initial availability. Each provider's ProviderListener
 * funnels into fixArrived or providerSwitched: fixes rearm the timer and may end a gps fallback,
 * while provider switches request again when the wanted set changed. The registered set, active
 * and lastAvailable are shared by all these paths, and every callback does nothing once active is
 * false.
 */
package com.welraro.duty.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.welraro.duty.Accuracy
import com.welraro.duty.DutyLog
import com.welraro.duty.LocParams

/** Location source on the platform providers, without Play Services.
 *
 *  Competing providers: with more than one provider registered, every fix
 *  is marked as competing.
 *
 *  GPS fallback: if the stall timer fires below "high" accuracy while only
 *  network is registered, gps is added until network delivers a fix again.
 *
 *  Provider switching: on a provider switch the wanted provider set is
 *  compared against the registered one and requested again if it differs.
 *
 *  Only a rejected registration surfaces, reported as missing permission;
 *  disabled providers are reported as unavailability. */
class PlatformSource(
    private val ctx: Context,
    private val handler: Handler,
) : LocationSource {

    companion object {
        const val STALL_INTERVALS = 3
        const val STALL_MIN_MS = 60_000L
    }

    override val kind = LocationSource.Kind.PLATFORM

    private val lm = ctx.locationManager()
    private var sink: FixSink? = null
    private var active = false
    private var params: LocParams? = null
    /**
     * Reset to null by start and stop, so the next markAvailable always reaches the sink.
     */
    private var lastAvailable: Boolean? = null
    /**
     * One listener per provider name, kept after unregister so removeUpdates always gets the
     * instance that was registered.
     */
    private val listeners = HashMap<String, ProviderListener>()
    private val registered = LinkedHashSet<String>()
    private var stallMs = STALL_MIN_MS
    private var gpsFallback = false
    private var competing = false
    private var onLooper = handler

    override fun start(p: LocParams, looper: Looper, sink: FixSink) {
        this.sink = sink
        // A running source is stopped first, so its registrations feed the sink no more.
        if (!Perm.hasLocation(ctx, !p.visible)) { stop(); sink.permissionMissing(); return }
        params = p
        active = true
        lastAvailable = null
        // For a 30000 ms interval this gives 90000 ms; for 10000 ms it stays at the 60000 ms
        // floor.
        stallMs = maxOf(STALL_MIN_MS, STALL_INTERVALS * p.intervalMs)
        // The pending stall callback is removed from the old handler first, or it would still fire
        // on the previous looper.
        if (looper != onLooper.looper) {
            onLooper.removeCallbacks(stall)
            onLooper = if (looper == handler.looper) handler else Handler(looper)
        }
        // A rejected registration has already made the source inactive and told the sink, so
        // nothing is armed.
        if (!request(p, looper)) return
        armStall()
        markAvailable(anyEnabled())
    }

    override fun stop() {
        active = false
        lastAvailable = null
        sink = null
        params = null
        gpsFallback = false
        onLooper.removeCallbacks(stall)
        for (name in registered.toList()) unregister(name)
    }

    private fun request(p: LocParams, looper: Looper): Boolean {
        val wanted = lm?.let { Providers.continuous(it, fine = Perm.hasFine(ctx), p.accuracy) }
            ?: emptyList()
        // Providers not in wanted are removed below, so a fallback gps survives only if it is now
        // wanted.
        gpsFallback = false
        competing = wanted.size > 1
        // Stale providers go first; providers already registered are requested again with their
        // existing listener.
        for (name in registered - wanted.toSet()) unregister(name)
        val mgr = lm
        if (mgr != null && !registerAll(mgr, wanted, p, looper)) return false
        if (wanted.isEmpty()) {
            DutyLog.w("loc_no_provider")
        } else {
            DutyLog.i("loc_request",
                "platform ${wanted.joinToString("+")} ${p.accuracy.wire} ${p.intervalMs}")
        }
        return true
    }

    private fun armStall() {
        // Clearing first keeps a single pending callback, so each fix pushes the deadline a full
        // stallMs ahead.
        onLooper.removeCallbacks(stall)
        if (active) onLooper.postDelayed(stall, stallMs)
    }

    /**
     * Runs only when no fix came for stallMs; it does not rearm itself, so the next timer starts
     * with a fix or an enabled provider.
     */
    private val stall = Runnable {
        if (!active) return@Runnable
        markAvailable(false)
        addGpsAfterStall()
    }

    private fun addGpsAfterStall() {
        val p = params ?: return
        val mgr = lm ?: return
        // At most once per request and never at high accuracy; registered {network} at BALANCED
        // gains gps, {gps, network} does not.
        if (gpsFallback || p.accuracy == Accuracy.HIGH) return
        if (registered != setOf("network")) return
        val gps = Providers.gps(mgr, Perm.hasFine(ctx)) ?: return
        if (!register(mgr, gps, p, onLooper.looper)) {
            active = false
            sink?.permissionMissing()
            return
        }
        gpsFallback = true
        competing = true
        DutyLog.w("loc_gps_fallback",
            "network gave no fix in ${stallMs / 1000} s")
    }

    private fun dropGpsFallback() {
        gpsFallback = false
        unregister("gps")
        // With only network left this becomes false again.
        competing = registered.size > 1
    }

    private fun registerAll(
        mgr: LocationManager, wanted: List<String>, p: LocParams, looper: Looper,
    ): Boolean {
        for (name in wanted) {
            if (!register(mgr, name, p, looper)) {
                active = false
                sink?.permissionMissing()
                return false
            }
        }
        return true
    }

    private fun register(
        mgr: LocationManager, name: String, p: LocParams, looper: Looper,
    ): Boolean {
        val listener = listeners.getOrPut(name) { ProviderListener() }
        try {
            // From API 31 updates arrive on the onLooper executor; below it, on the looper
            // argument, with only interval and zero distance.
            if (Build.VERSION.SDK_INT >= 31) {
                val quality = when (p.accuracy) {
                    Accuracy.HIGH -> LocationRequest.QUALITY_HIGH_ACCURACY
                    Accuracy.BALANCED -> LocationRequest.QUALITY_BALANCED_POWER_ACCURACY
                    Accuracy.LOW_POWER -> LocationRequest.QUALITY_LOW_POWER
                }
                val request = LocationRequest.Builder(p.intervalMs)
                    .setQuality(quality)
                    .setMinUpdateIntervalMillis(p.minIntervalMs)
                    .setMaxUpdateDelayMillis(0L)              // no batching
                    .setMinUpdateDistanceMeters(0f)
                    .build()
                mgr.requestLocationUpdates(
                    name, request, onLooper.asExecutor(), listener)
            } else {
                @Suppress("DEPRECATION")
                mgr.requestLocationUpdates(name, p.intervalMs, 0f, listener, looper)
            }
        } catch (_: SecurityException) {
            // The name is not added to registered, so callers treat it as a permission failure.
            return false
        }
        registered.add(name)
        return true
    }

    private fun unregister(name: String) {
        registered.remove(name)
        listeners[name]?.let { lm?.removeUpdates(it) }
    }

    private inner class ProviderListener : LocationListener {
        override fun onLocationChanged(location: Location) = fixArrived(location)

        override fun onProviderEnabled(provider: String) = providerSwitched()
        override fun onProviderDisabled(provider: String) = providerSwitched()

        @Deprecated("Deprecated in Java", ReplaceWith(""))
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    /** Available while any registered provider is enabled. */
    private fun anyEnabled(): Boolean {
        val mgr = lm ?: return false
        return registered.any { mgr.isProviderEnabled(it) }
    }

    private fun fixArrived(location: Location) {
        if (!active) return
        armStall()
        markAvailable(true)
        // Checked again because the availability callback may have stopped the source.
        if (!active) return
        // competing is read before dropGpsFallback, so the network fix that ends the fallback is
        // still marked competing.
        val fix = RawFixes.from(location, platform = true, competing = competing)
        if (gpsFallback && location.provider == "network") dropGpsFallback()
        sink?.fix(fix)
    }

    private fun providerSwitched() {
        if (!active) return
        val p = params
        val mgr = lm
        if (p != null && mgr != null) {
            val wanted = Providers.continuous(
                mgr, fine = Perm.hasFine(ctx), p.accuracy)
            // A fallback gps does not count as a change; a failed request has already reported
            // missing permission.
            if (Providers.changed(wanted, registered, gpsFallback) &&
                !request(p, onLooper.looper)) return
        }
        val available = anyEnabled()
        if (available) armStall()
        markAvailable(available)
    }

    private fun markAvailable(available: Boolean) {
        val s = sink ?: return
        if (!active || available == lastAvailable) return
        lastAvailable = available
        s.availability(available)
    }
}

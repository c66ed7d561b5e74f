/*
 * Streams fused-provider locations into a FixSink as RawFix values. start checks permission,
 * registers one callback and stamps the request with a generation number. stop bumps the
 * generation, clears the sink and unregisters the callback. Together, the active flag, the sink
 * and the generation keep late results, availability updates and failure listeners from earlier
 * requests away from a stopped or restarted source.
 */
package com.welraro.duty.location

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.welraro.duty.DutyLog
import com.welraro.duty.LocParams

/**
 * Location source backed by the fused location provider. Fixes and availability
 * arrive on the looper passed to start(); failure listeners run on [handler].
 */
internal class FusedSource(private val ctx: Context, private val handler: Handler) : LocationSource {
  override val kind = LocationSource.Kind.FUSED

  // Created on first use.
  private val client by lazy(LazyThreadSafetyMode.NONE) {
    LocationServices.getFusedLocationProviderClient(ctx)
  }
  // Failure listeners run on the handler's thread.
  private val onDutyThread = handler.asExecutor()

  private var registered = false
  private var active = false
  private var generation = 0
  private var sink: FixSink? = null
  private var lastAvailable: Boolean? = null // dedup: an unchanged availability isn't re-sent

  private val callback = object : LocationCallback() {
    override fun onLocationResult(r: LocationResult) = deliver(r.locations)

    override fun onLocationAvailability(a: LocationAvailability) = availabilityChanged(a.isLocationAvailable)
  }

  override fun start(p: LocParams, looper: Looper, sink: FixSink) {
    this.sink = sink
    if (!Perm.hasLocation(ctx, !p.visible)) {
      stop() // a running request is removed, so it feeds the sink no more
      sink.permissionMissing()
      return
    }
    // Captured so that requestFailed can tell whether a failure belongs to the current request.
    val myGeneration = ++generation
    active = true
    lastAvailable = null // a new start re-announces availability
    try {
      client.requestLocationUpdates(request(p), callback, looper)
        .addOnFailureListener(onDutyThread) { e -> requestFailed(myGeneration, p.visible, e) }
    } catch (e: SecurityException) {
      active = false
      sink.permissionMissing()
      return
    }
    registered = true
    DutyLog.i("loc_request", "fused ${p.accuracy.wire} ${p.intervalMs}/${p.minIntervalMs}")
  }

  override fun stop() {
    generation++ // invalidates failure callbacks of earlier requests
    active = false
    lastAvailable = null
    sink = null

    if (!registered) return
    registered = false
    // Uses the same callback object that was registered, which is how the client identifies the
    // request to remove.
    client.removeLocationUpdates(callback)
      .addOnFailureListener(onDutyThread) { e -> DutyLog.w("fused_remove_failed", e.javaClass.simpleName) }
  }

  private fun request(p: LocParams): LocationRequest =
    LocationRequest.Builder(p.accuracy.gmsPriority, p.intervalMs)
      .setMinUpdateIntervalMillis(p.minIntervalMs)
      .setMaxUpdateDelayMillis(0) // no batching
      .setMinUpdateDistanceMeters(0f)
      .setWaitForAccurateLocation(false) // don't wait for an accurate first fix
      .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
      .setMaxUpdateAgeMillis(p.maxAgeMs)
      .build()

  private fun requestFailed(myGeneration: Int, visible: Boolean, e: Exception) {
    if (myGeneration != generation) return
    active = false
    val s = sink ?: return
    // Permission is rechecked with the same background flag that start used, so a denied
    // permission is reported even when the failure isn't a SecurityException.
    if (e is SecurityException || !Perm.hasLocation(ctx, !visible)) s.permissionMissing()
    else s.sourceFailed(e)
  }

  private fun deliver(locations: List<Location>) {
    for (loc in locations) {
      // Sink and active are reread for each location, so a stop triggered while a batch is being
      // delivered drops the remaining locations.
      val s = sink
      if (s == null || !active) return
      s.fix(RawFixes.from(loc, false))
    }
  }

  private fun availabilityChanged(available: Boolean) {
    val s = sink ?: return
    // Example: the sequence true, true, false sends true and then false; after start or stop,
    // lastAvailable is null, so the next value is always sent.
    if (!active || available == lastAvailable) return
    lastAvailable = available
    s.availability(available)
  }
}

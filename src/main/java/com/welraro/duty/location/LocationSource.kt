/*
 * Chooses where positions come from, once, when the source is created. A ready Play Services gives
 * a FusedSource, and anything else gives a PlatformSource. Both are driven the same way: start
 * with parameters, a looper and a sink, then stop. playServicesReady is also what
 * LocationSettingsResolver consults before checking settings.
 */
package com.welraro.duty.location

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.welraro.duty.DutyLog
import com.welraro.duty.LocParams
import java.util.concurrent.Executor

// Where positions come from: the fused provider when Google Play Services
// is ready, the platform location manager otherwise.
interface LocationSource {
    enum class Kind { FUSED, PLATFORM }

    val kind: Kind

    // Begins listening and delivers positions to the sink.
    fun start(p: LocParams, looper: Looper, sink: FixSink)

    fun stop()

    companion object {
        fun create(ctx: Context, handler: Handler): LocationSource {
            val fused = playServicesReady(ctx)
            DutyLog.i("loc_source", if (fused) "fused" else "platform")
            // Later changes in Play Services state never switch a source that already exists.
            return if (fused) FusedSource(ctx, handler) else PlatformSource(ctx, handler)
        }

        // A RuntimeException from the availability check counts as
        // "GMS is unavailable".
        fun playServicesReady(ctx: Context): Boolean = try {
            // Any result other than SUCCESS, such as an outdated or disabled install, counts as
            // not ready.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) ==
                ConnectionResult.SUCCESS
        } catch (e: RuntimeException) {
            DutyLog.w("gms_check_failed", e.javaClass.simpleName)
            false
        }
    }
}

// Helpers that adapt a Handler into an Executor and fetch the LocationManager.

// Runs each task by posting it to this handler.
internal fun Handler.asExecutor(): Executor = Executor { post(it) }

/**
 * Null when the service is missing or is not a LocationManager.
 */
internal fun Context.locationManager(): LocationManager? =
    getSystemService(Context.LOCATION_SERVICE) as? LocationManager

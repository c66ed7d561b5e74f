/*
 * Runs single location requests on one handler thread and reports each result once through a
 * callback, whatever happens. get() builds a Shot per request and tracks it in a shared set. Each
 * Shot asks Play Services first, or the platform LocationManager if Play Services is unavailable
 * or has failed before. Provider callbacks, the deadline and cancelAll() all converge on
 * Shot.finish, which delivers the result. Because everything runs on the handler's looper, the
 * mutable state needs no locking.
 */
package com.welraro.duty.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.welraro.duty.DutyLog
import com.welraro.duty.Fix
import com.welraro.duty.RawFix

/**
 * Asks for a location exactly once.
 *
 * Every request races its callbacks against an explicit deadline, and whichever
 * comes first wins. Every listener, signal and token a request raised is released
 * the moment it answers, fails, or runs out of time.
 *
 * A fix from a precise provider, or one within [GOOD_ACCURACY_M], ends the request
 * at once; otherwise the most accurate fix seen before the deadline is returned.
 */
class OneShotLocator(
    private val ctx: Context,
    private val handler: Handler,
) {

    /**
     * Runs on [handler]'s looper; calls from other threads are posted there.
     * [fresh] means: only fixes from after [get] was called are acceptable.
     * [maxAgeMs] is ignored when [fresh] is set.
     */
    fun get(maxAgeMs: Long, timeoutMs: Long, fresh: Boolean, done: (RawFix?) -> Unit) {
        // All state is touched only on this looper, so calls from other threads re-enter through
        // the handler instead of running here.
        if (Looper.myLooper() != handler.looper) {
            handler.post { get(maxAgeMs, timeoutMs, fresh, done) }
            return
        }
        // A negative age becomes 0, and the timeout is clamped to 1 to 60 seconds; 200 ms becomes
        // 1000 and 90000 becomes 60000.
        val shot = Shot(maxAgeMs.coerceAtLeast(0L), timeoutMs.coerceIn(MIN_TIMEOUT_MS, 60_000L), fresh, done)
        shots += shot
        // Starting later rather than inline means done is never invoked before get returns.
        handler.post { shot.begin() }
    }

    fun cancelAll() {
        if (Looper.myLooper() != handler.looper) {
            handler.post { cancelAll() }
            return
        }
        // Iterates a copy because finish removes the shot from the set during the loop.
        for (shot in shots.toList()) shot.finish(null)
    }

    // Set once Play Services has failed; later shots go straight to the platform.
    private var gmsBroken = false

    /**
     * Play Services and platform callbacks are delivered through this executor, so they land on
     * the same looper as everything else.
     */
    private val onHandler = handler.asExecutor()
    private val shots = mutableSetOf<Shot>()

    // Created on first use.
    private val lm by lazy(LazyThreadSafetyMode.NONE) { ctx.locationManager() }

    // Fused provider client from Google Play Services.
    private val fused by lazy(LazyThreadSafetyMode.NONE) { LocationServices.getFusedLocationProviderClient(ctx) }

    /**
     * Evaluated once; later changes in Play Services availability are not seen by this instance.
     */
    private val playServices by lazy(LazyThreadSafetyMode.NONE) { LocationSource.playServicesReady(ctx) }

    /**
     * One pending request. Several may be open at the same time.
     */
    private inner class Shot(
        private val maxAgeMs: Long,
        private val timeoutMs: Long,
        private val fresh: Boolean,
        private val done: (RawFix?) -> Unit,
    ) {
        /**
         * Reference time for the fresh check, taken on the same elapsed-realtime clock that
         * Location timestamps use.
         */
        private val askedAtNanos = SystemClock.elapsedRealtimeNanos()
        private var best: RawFix? = null
        /**
         * Number of platform providers still outstanding; the shot finishes with its best fix when
         * this reaches zero.
         */
        private var open = 0
        private var finished = false

        private val signals = mutableListOf<CancellationSignal>()
        private val listeners = mutableListOf<LocationListener>()
        private var gmsToken: CancellationTokenSource? = null

        /**
         * The instance, not the value: removeCallbacks matches on identity, and
         * two equal lambdas are not the same message.
         */
        private val deadline = Runnable { finish(best) }

        /**
         * Returns early if cancelAll finished this shot before its posted begin ran.
         */
        fun begin() {
            if (finished) return
            // The deadline is armed before any early exit; finish always removes it again.
            handler.postDelayed(deadline, timeoutMs)
            if (!Perm.hasLocation(ctx, background = false)) {
                finish(null)
                return
            }
            // gmsBroken is shared, so one shot's Play Services failure moves every later shot to
            // the platform path.
            if (playServices && !gmsBroken) {
                askPlayServices()
                return
            }
            askPlatform()
        }

        fun finish(raw: RawFix?) {
            if (finished) return
            finished = true
            // Matches the same Runnable instance, so a shot finished early leaves no pending
            // deadline.
            handler.removeCallbacks(deadline)
            release()
            shots -= this
            // done runs last, after cleanup, so a callback that starts a new get sees consistent
            // state.
            done(raw)
        }

        /**
         * Cancels every request this shot raised.
         */
        private fun release() {
            gmsToken?.cancel()
            gmsToken = null
            for (signal in signals) signal.cancel()
            signals.clear()
            val lm = lm
            // If lm is null, no listener could have been registered, so there is nothing to
            // remove.
            if (lm != null) for (l in listeners) lm.removeUpdates(l)
            listeners.clear()
        }

        private fun askPlayServices() {
            val token = CancellationTokenSource()
            gmsToken = token
            // A fresh request asks for an update age of 0; otherwise cached fixes up to maxAgeMs
            // old may be returned.
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(if (fresh) 0L else maxAgeMs)
                .setDurationMillis(timeoutMs)
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .build()
            try {
                // A successful task with a null location finishes the shot with null; there is no
                // platform fallback on that path.
                fused.getCurrentLocation(request, token.token)
                    .addOnSuccessListener(onHandler) { loc ->
                        finish(loc?.let { RawFixes.from(it, false) })
                    }
                    .addOnFailureListener(onHandler) { e -> playServicesFailed(e) }
            } catch (e: SecurityException) {
                // Permission was revoked between the check and the call.
                finish(null)
            }
        }

        /**
         * A Play Services failure falls back to the platform providers, as long
         * as it was not a permission problem and location access is still held.
         * Later shots skip Play Services.
         */
        private fun playServicesFailed(e: Exception) {
            if (finished) return
            // The failed task needs no cancelling, so release skips it.
            gmsToken = null
            if (e is SecurityException || !Perm.hasLocation(ctx, background = false)) {
                finish(null)
                return
            }
            gmsBroken = true
            DutyLog.w("one_shot_gms_failed", e.javaClass.simpleName)
            askPlatform()
        }

        private fun askPlatform() {
            val lm = lm
            if (lm == null) {
                finish(null)
                return
            }
            // Only enabled providers count; with fine permission missing, the provider list may
            // differ.
            val providers = Providers.oneShot(lm, Perm.hasFine(ctx)).filter { lm.isProviderEnabled(it) }
            if (providers.isEmpty()) {
                // No enabled provider could answer.
                finish(null)
                return
            }
            // Cached fixes are offered first. A good one can finish the shot here, which is why
            // the asking loop below checks finished.
            if (!fresh) {
                for (provider in providers) {
                    val loc = try {
                        lm.getLastKnownLocation(provider)
                    } catch (e: SecurityException) {
                        null
                    } ?: continue
                    offer(loc, provider)
                }
            }
            // Set before asking, so providerDone() counts down from the full number.
            open = providers.size
            for (provider in providers) {
                if (finished) break
                ask(lm, provider)
            }
        }

        private fun ask(lm: LocationManager, provider: String) {
            // getCurrentLocation exists only from API 30; older versions fall back to continuous
            // updates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = CancellationSignal()
                signals += signal
                try {
                    lm.getCurrentLocation(provider, signal, onHandler) { loc ->
                        currentAnswered(lm, provider, loc)
                    }
                } catch (e: SecurityException) {
                    // A provider that cannot be asked counts as answered, so the others can still
                    // complete the shot.
                    providerDone()
                }
                return
            }
            listen(lm, provider)
        }

        private fun currentAnswered(lm: LocationManager, provider: String, loc: Location?) {
            if (finished) return
            if (loc == null) {
                providerDone()
                return
            }
            // An accepted fix counts as this provider's answer. A rejected one leaves open
            // unchanged, because the listener started below is still pending for that provider.
            if (acceptable(loc)) {
                offer(loc, provider)
                providerDone()
                return
            }
            // The provider only had an unacceptable fix; listen for a newer one.
            listen(lm, provider)
        }

        private fun listen(lm: LocationManager, provider: String) {
            if (finished) return
            val listener = ShotListener(provider)
            listeners += listener
            try {
                lm.requestLocationUpdates(provider, 0L, 0f, listener, handler.looper)
            } catch (e: SecurityException) {
                listeners -= listener
                providerDone()
            }
        }

        private fun providerDone() {
            if (finished) return
            // When the last provider answers without a good fix, the shot finishes with best,
            // which may still be null.
            open--
            if (open <= 0) finish(best)
        }

        private fun offer(loc: Location, provider: String) {
            if (finished || !acceptable(loc)) return
            val fix = RawFixes.from(loc, true)
            // Keeps the earlier fix on an accuracy tie.
            best = moreAccurate(best, fix)
            // A precise provider or an accurate enough fix ends the shot at once.
            if (Providers.precise(provider) || accuracyOf(fix) <= GOOD_ACCURACY_M) {
                finish(best)
            }
        }

        /**
         * A cached fix is not an answer when the caller asked for a live one.
         *
         * Accepted only if:
         *  - [fresh]: recorded after the request was made.
         *  - otherwise: within [maxAgeMs].
         */
        private fun acceptable(loc: Location): Boolean = if (fresh) {
            // With fresh set, only fixes timestamped at or after the request are accepted,
            // whatever their age.
            loc.elapsedRealtimeNanos >= askedAtNanos
        } else {
            val nowNanos = SystemClock.elapsedRealtimeNanos()
            val ageNanos = nowNanos - loc.elapsedRealtimeNanos
            // maxAgeMs 5000 becomes 5,000,000,000 ns, so a fix 6 s old is rejected and one 4 s old
            // passes.
            ageNanos <= maxAgeMs * Fix.NANOS_PER_MS
        }

        /** Callbacks arrive on the handler's looper; the finished checks make a
         *  late provider harmless. */
        private inner class ShotListener(private val provider: String) : LocationListener {
            override fun onLocationChanged(loc: Location) = offer(loc, provider)

            override fun onProviderDisabled(disabled: String) {
                if (finished) return
                // Stops updates from the disabled provider and counts it as answered.
                lm?.removeUpdates(this)
                listeners -= this
                providerDone()
            }

            override fun onProviderEnabled(p: String) {}

            @Deprecated("deprecated in API level 29")
            override fun onStatusChanged(p: String?, status: Int, extras: Bundle?) {}
        }
    }

    companion object {
        const val MIN_TIMEOUT_MS = 1_000L

        /** A fix at or below this accuracy ends a shot at once. */
        const val GOOD_ACCURACY_M = 20.0

        /** Reported accuracy, or [Double.MAX_VALUE] when it is missing, negative or not finite. */
        private fun accuracyOf(raw: RawFix): Double =
            raw.accuracyM?.takeIf { it.isFinite() && it >= 0.0 } ?: Double.MAX_VALUE

        /**
         * Missing or invalid accuracy ranks as Double.MAX_VALUE, so any fix with a real accuracy
         * wins over it.
         */
        private fun moreAccurate(a: RawFix?, b: RawFix): RawFix =
            if (a != null && accuracyOf(a) <= accuracyOf(b)) a else b
    }
}

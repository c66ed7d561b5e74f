/*
 * Runs location-settings checks on the main thread and shares each outcome with every caller that
 * asked meanwhile. Callbacks go into waiting, and only a caller arriving while IDLE starts a
 * check. The phase moves from IDLE to CHECKING, optionally to DIALOG, and back to IDLE. answer is
 * the single exit: it cancels the timeout, resets the phase and drains all queued callbacks. The
 * host activity must forward onActivityResult here, or the dialog outcome only arrives through the
 * timeout.
 */
package com.welraro.duty.location

import android.app.Activity
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.welraro.duty.DutyLog

// Checks the device location settings and, when they can be fixed, shows
// the system dialog that asks the user to turn location on.
class LocationSettingsResolver {
    enum class Result(val wire: String) {
        // The settings already satisfy the request.
        OK("ok"),
        // The settings were off and the system dialog was accepted.
        ENABLED("enabled"),
        /**
         * The dialog was declined, or it stayed open past DIALOG_TIMEOUT_MS.
         */
        REFUSED("refused"),
        /**
         * The activity was unusable, Play Services were not ready, the failure had no dialog, or
         * the check timed out.
         */
        UNAVAILABLE("unavailable");
    }

    private enum class Phase { IDLE, CHECKING, DIALOG }

    private val main = Handler(Looper.getMainLooper())
    private val onMain = main.asExecutor()
    private var phase = Phase.IDLE
    private val waiting = ArrayList<(Result) -> Unit>()
    /**
     * One runnable serves both timeouts, so a single removeCallbacks cancels whichever is pending;
     * the phase at firing picks REFUSED or UNAVAILABLE.
     */
    private val giveUp = Runnable { answer(if (phase == Phase.DIALOG) Result.REFUSED else Result.UNAVAILABLE) }

    // Every caller that arrives while a check is running gets the same answer.
    fun resolve(activity: Activity, done: (Result) -> Unit) {
        // Hopping to the main looper keeps waiting and phase on one thread, so they need no
        // locking.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { resolve(activity, done) }
            return
        }
        // Queued before any early exit so the UNAVAILABLE path below still reaches this callback
        // through answer.
        waiting.add(done)
        if (phase != Phase.IDLE) return // A question is already being answered.
        if (!usable(activity) || !LocationSource.playServicesReady(activity)) {
            answer(Result.UNAVAILABLE)
            return
        }
        phase = Phase.CHECKING
        // If neither listener fires within 15 s, giveUp answers UNAVAILABLE.
        main.postDelayed(giveUp, CHECK_TIMEOUT_MS)
        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(request())
            .addOnSuccessListener(onMain) {
                // A success arriving after the phase left CHECKING, for example after the timeout
                // answered, is dropped.
                if (phase == Phase.CHECKING) answer(Result.OK)
            }
            .addOnFailureListener(onMain) { checkFailed(activity, it) }
    }

    // Returns whether the code was ours.
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // The code is still claimed outside DIALOG, but no answer is given, for example when a
        // result arrives after the 120 s timeout.
        if (phase == Phase.DIALOG) answer(if (resultCode == Activity.RESULT_OK) Result.ENABLED else Result.REFUSED)
        return true
    }

    private fun checkFailed(activity: Activity, e: Exception) {
        if (phase != Phase.CHECKING) return
        if (e is ResolvableApiException && usable(activity)) {
            phase = Phase.DIALOG
            // The 15 s check timeout is swapped for the dialog timeout, and giveUp will now report
            // REFUSED.
            main.removeCallbacks(giveUp)
            main.postDelayed(giveUp, DIALOG_TIMEOUT_MS)
            try {
                @Suppress("DEPRECATION")
                e.startResolutionForResult(activity, REQUEST_CODE)
                return
            } catch (ignored: IntentSender.SendIntentException) {
                // The dialog could not be shown; reported as unavailable below.
            }
        }
        answer(Result.UNAVAILABLE)
    }

    private fun answer(result: Result) {
        main.removeCallbacks(giveUp)
        phase = Phase.IDLE
        DutyLog.i("loc_settings", result.wire)
        // Copying and clearing before invoking means a callback that calls resolve again starts a
        // fresh round with its own queue.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it(result) }
    }

    private fun usable(activity: Activity) =
        !activity.isFinishing && !activity.isDestroyed

    /**
     * The check uses a high-accuracy request with a 10 s interval.
     */
    private fun request() = LocationSettingsRequest.Builder()
        .addLocationRequest(
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, CHECK_INTERVAL_MS).build(),
        )
        .setAlwaysShow(true)
        .build()

    companion object {
        const val REQUEST_CODE = 7311
        const val CHECK_INTERVAL_MS = 10_000L
        const val CHECK_TIMEOUT_MS = 15_000L
        // How long the system dialog may stay open before it counts as refused.
        const val DIALOG_TIMEOUT_MS = 120_000L
    }
}

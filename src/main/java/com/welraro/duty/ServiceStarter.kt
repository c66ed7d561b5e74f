/*
 * Sends every start of DutyService through one launch call and turns the outcome into a
 * StartResult. launch sorts the outcome into four cases: started, refused as a background start,
 * any other IllegalStateException, or SecurityException. start then either returns STARTED,
 * reports a block through blocked, or shows the boot bubble, whose tap calls retryOnce with the
 * same intent. blocked records, alerts and arms the watchdog only in the duty process. Every
 * failed path ends as StartResult.BLOCKED.
 */
package com.welraro.duty

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings

import com.welraro.duty.probe.DeviceProbe
import com.welraro.duty.probe.RomInfo
import com.welraro.duty.ui.BubbleController

/**
 * The single entry every start of [DutyService] flows through, so the
 * `ForegroundServiceStartNotAllowedException` handling lives in one place.
 *
 * When a background start is refused, the boot bubble may be shown; the
 * user's tap then retries the start with `origin=BUBBLE`. If the start is
 * still refused, it is reported as blocked.
 */
object ServiceStarter {

    const val ACTION_START = "com.welraro.duty.START"
    /**
     * Carries origin.name on the first attempt and the literal BUBBLE on the retry.
     */
    const val EXTRA_ORIGIN = "com.welraro.duty.origin"
    const val EXTRA_SESSION = "com.welraro.duty.session"
    const val EXTRA_RESUME = "com.welraro.duty.resume"
    const val EXTRA_REPLY = "com.welraro.duty.reply"
    const val RESULT_JSON = "json"

    /**
     * Matched by name rather than by class reference, so the check works on API levels where this
     * exception class does not exist.
     */
    private const val NOT_ALLOWED_CLASS = "android.app.ForegroundServiceStartNotAllowedException"

    /**
     * Start the Duty service: either it starts, or the bubble path is shown,
     * or the refusal is reported.
     *
     * @return the structured outcome.
     */
    fun start(ctx: Context, origin: Origin, extras: Bundle?): StartResult =
        start(ctx, origin, extras, onBubbleFinished = null)

    /**
     * [start] variant whose [onBubbleFinished] runs once the start has
     * settled: right away, or after the bubble's retry when the bubble is
     * shown.
     */
    internal fun start(
        ctx: Context,
        origin: Origin,
        extras: Bundle?,
        onBubbleFinished: (() -> Unit)?,
    ): StartResult {
        // The application context is used for the intent and for everything started later,
        // including the bubble and its retry. ctx itself is used only if it has no application
        // context.
        val appCtx = ctx.applicationContext ?: ctx
        val intent = Intent(appCtx, DutyService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_ORIGIN, origin.name)
        // The extras are merged after the origin, so a bundle that carries EXTRA_ORIGIN overwrites
        // the origin name.
        extras?.let(intent::putExtras)

        // Every branch except the bubble one falls through to the trailing also, which runs
        // onBubbleFinished at once.
        return when (launch(appCtx, intent)) {
            Launch.STARTED -> StartResult.STARTED
            Launch.BUILD_BUG -> StartResult.BLOCKED
            Launch.NO_PERMISSION -> blocked(appCtx, BlockReason.PERMISSION)
            Launch.NOT_ALLOWED -> {
                // Offer the bubble so the user's tap can retry the start;
                // the callback then runs after that retry.
                if (bubbleMayHelp(appCtx, origin)) {
                    DutyLog.i("start_bubble", origin.name)
                    // The closure holds the intent built above, so the retry sends the same action
                    // and extras.
                    BubbleController.showForBoot(appCtx) {
                        retryOnce(appCtx, intent)
                        onBubbleFinished?.invoke()
                    }
                    // Returning here skips the trailing also, so onBubbleFinished runs only inside
                    // the bubble callback, after the retry.
                    return StartResult.BLOCKED
                } else {
                    blocked(appCtx, BlockReason.FGS_NOT_ALLOWED)
                }
            }
        }.also { onBubbleFinished?.invoke() }
    }

    /**
     * The retry after the bubble tap, marked with `origin=BUBBLE`. On any
     * failure the bubble is hidden and the start reported as blocked.
     */
    internal fun retryOnce(ctx: Context, intent: Intent): StartResult {
        // This changes the caller's intent object in place; the origin it carried is overwritten.
        intent.putExtra(EXTRA_ORIGIN, "BUBBLE")
        when (launch(ctx, intent)) {
            Launch.STARTED -> return StartResult.STARTED
            // Unlike start, a BUILD_BUG here goes through blocked and is reported as
            // FGS_NOT_ALLOWED.
            Launch.BUILD_BUG, Launch.NOT_ALLOWED -> {
                BubbleController.hide()
                return blocked(ctx, BlockReason.FGS_NOT_ALLOWED)
            }
            Launch.NO_PERMISSION -> {
                BubbleController.hide()
                return blocked(ctx, BlockReason.PERMISSION)
            }
        }
    }

    /**
     * Matches the exception by class name, walking up the superclass chain.
     */
    internal fun isStartNotAllowed(e: Throwable): Boolean {
        // Walking up the superclasses lets a subclass of the refused-start exception count as a
        // refusal too.
        var c: Class<*>? = e.javaClass
        while (c != null) {
            if (c.name == NOT_ALLOWED_CLASS) return true
            c = c.superclass
        }
        return false
    }

    /** Single place that calls `startForegroundService`. */
    private fun launch(appCtx: Context, intent: Intent): Launch {
        return try {
            // startForegroundService exists from API 26 on; below that, the plain startService
            // call is the only option.
            if (Build.VERSION.SDK_INT >= 26) {
                appCtx.startForegroundService(intent)
            } else {
                @Suppress("DEPRECATION")
                appCtx.startService(intent)
            }
            Launch.STARTED
        } catch (e: IllegalStateException) {
            // A refused background start is told apart by type; any other
            // IllegalStateException is treated as a build problem.
            if (isStartNotAllowed(e)) {
                DutyLog.w("start_refused", "fgs_not_allowed")
                Launch.NOT_ALLOWED
            } else {
                DutyLog.e("fgs_type_error", e)
                Launch.BUILD_BUG
            }
        } catch (e: SecurityException) {
            DutyLog.w("start_refused", "security")
            Launch.NO_PERMISSION
        }
    }

    /**
     * Every condition must hold: API 35 or later, a start not begun from the app, the duty
     * process, not a Honor or Huawei ROM, not low RAM, and overlay permission granted so that the
     * bubble can be drawn.
     */
    private fun bubbleMayHelp(appCtx: Context, origin: Origin): Boolean =
        Build.VERSION.SDK_INT >= 35 &&
            origin != Origin.APP &&
            DutyProcess.isDuty(appCtx) &&
            !RomInfo.isHonorOrHuawei &&
            !DeviceProbe.lowRam(appCtx) &&
            Settings.canDrawOverlays(appCtx)

    /**
     * Blocked: in the duty process, record it, alert the user and, when a
     * session exists, arm the watchdog (unless the permission is missing)
     * and publish that the duty is not running.
     */
    private fun blocked(ctx: Context, reason: BlockReason): StartResult {
        // Outside the duty process, nothing is recorded or shown, and only BLOCKED is returned.
        if (DutyProcess.isDuty(ctx)) {
            DutyStore.markBlocked(ctx, reason)
            // The session may be null. The alert is still shown, but the watchdog and the
            // not-running publish need a session.
            val config = DutyStore.loadSession(ctx)
            DutyNotifications.alert(ctx, DutyMachine.blockAlert(reason), DutyText.language(ctx, config))
            if (config != null) {
                if (reason != BlockReason.PERMISSION) {
                    // The watchdog is set 120_000 ms, or two minutes, ahead on the elapsedRealtime
                    // clock, which keeps counting while the device sleeps. A missing permission
                    // skips it.
                    WakeAlarm.armWatchdog(ctx, SystemClock.elapsedRealtime() + DutyMachine.BLOCKED_RECHECK_MS)
                }
                StoredDuty.publishNotRunning(ctx, config)
            }
        }
        return StartResult.BLOCKED
    }

    /**
     * Outcome of one launch attempt, told apart by exception type.
     */
    private enum class Launch { STARTED, NOT_ALLOWED, BUILD_BUG, NO_PERMISSION }
}

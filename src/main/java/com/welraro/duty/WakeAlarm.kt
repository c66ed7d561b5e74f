/*
 * Arms and cancels one elapsed-realtime wakeup broadcast to DutyAlarmReceiver. Every call builds
 * the same PendingIntent from the same request code, action and receiver. So arming for the
 * watchdog or the pacemaker replaces any time set before, and cancel clears it for both. Exact
 * alarms are used when the OS allows them, otherwise an inexact alarm that still fires while idle.
 */
package com.welraro.duty

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Schedules the single wake alarm shared by the watchdog and the pacemaker.
 */
object WakeAlarm {
    const val REQUEST_CODE = 1
    const val ACTION_WAKE = "com.welraro.duty.WAKE"

    fun armWatchdog(ctx: Context, atElapsedMs: Long) = arm(ctx, atElapsedMs)

    fun armPacemaker(ctx: Context, atElapsedMs: Long) = arm(ctx, atElapsedMs)

    fun cancel(ctx: Context) {
        alarms(ctx)?.cancel(wakeIntent(ctx))
    }

    /** Whether this OS still lets the app set exact alarms. */
    fun canScheduleExact(ctx: Context): Boolean {
        val mgr = alarms(ctx) ?: return false
        // Before Android 12 (API 31, S) exact alarms need no special right, so the permission
        // query only applies from S on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            mgr.canScheduleExactAlarms()
    }

    private fun arm(ctx: Context, atElapsedMs: Long) {
        val mgr = alarms(ctx) ?: return
        val intent = wakeIntent(ctx)
        if (!canScheduleExact(ctx)) {
            // No exact alarms allowed: fall back to an inexact one.
            mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, intent)
            return
        }
        try {
            mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, intent)
        } catch (e: SecurityException) {
            // Right revoked between the check and the set —
            // degrade to an inexact alarm rather than crash the wake path.
            DutyLog.w("alarm_inexact", "exact alarm right revoked")
            mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, intent)
        }
    }

    /** Arms the wake alarm without an exact time guarantee. */
    internal fun armInexact(ctx: Context, atElapsedMs: Long) {
        // Skips the exact-alarm check, so under Doze the wake may come later than atElapsedMs.
        alarms(ctx)?.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedMs, wakeIntent(ctx),
        )
    }

    private fun alarms(ctx: Context): AlarmManager? =
        ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    private fun wakeIntent(ctx: Context): PendingIntent {
        val app = ctx.applicationContext ?: ctx
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code, and
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        return PendingIntent.getBroadcast(
            app,
            REQUEST_CODE,
            Intent(app, DutyAlarmReceiver::class.java).setAction(ACTION_WAKE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}

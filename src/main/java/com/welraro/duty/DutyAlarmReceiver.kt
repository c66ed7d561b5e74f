/*
 * Decides what a wake alarm does for the duty service. A live service is nudged, or killed if its
 * beat stays stale. With no live service, handle checks the stored session, the stored block
 * reason and recent user stops before asking ServiceStarter to start one. A stale beat must be
 * seen across two wakes, tracked in the shared staleWakeAt, and all block reasons share one
 * backoff counter in DutyStore.
 */
package com.welraro.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock

import com.welraro.duty.probe.DeviceProbe
import com.welraro.duty.probe.ExitReasons

/**
 * Receives the wake alarm. It nudges a live service, kills one that has stopped beating, or
 * restarts a stored duty once its block may have cleared.
 */
class DutyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.welraro.duty.WAKE") return
        val ctx = context.applicationContext ?: context
        DutyService.prepareProcess(ctx)

        // Keep the broadcast pending until the work has been handed off.
        val finish = BroadcastFinish(goAsync())
        try {
            handle(ctx, finish)
        } finally {
            // close() runs on every exit from handle, including early returns and throws; paths
            // that carry on with the work pass finish.handOff() instead.
            finish.close()
        }
    }

    private fun handle(ctx: Context, finish: BroadcastFinish) {
        val now = SystemClock.elapsedRealtime()

        // An instance that exists but is not alive counts as no instance, so the stored-duty path
        // decides.
        val live = DutyService.instance?.takeIf { it.alive }
        if (live != null) {
            wakeOrRestart(ctx, live, now, finish)
            return
        }

        val config = DutyStore.loadSession(ctx)
        if (config == null) {
            // No stored duty: publish "off" instead of restarting.
            StoredDuty.publishOffIfStale(ctx)
            return
        }
        // A false result ends the wake here; for LOCATION_OFF, backOff has already armed the next
        // wake.
        if (!causeMayHavePassed(ctx, now)) return

        // The user stopped the app twice recently: alert and respect that instead of restarting.
        if (ExitReasons.userStoppedTwice(ctx, USER_STOPPED_WINDOW_MS, System.currentTimeMillis())) {
            DutyLog.i("alarm_user_stopped")
            DutyNotifications.alert(ctx, Alert.USER_STOPPED, DutyText.language(ctx, config))
            StoredDuty.publishNotRunning(ctx, config)
            return
        }

        ServiceStarter.start(ctx, Origin.ALARM, null, finish.handOff())
    }

    /**
     * The process exists. Nudge it; if its beat is stale, check again in a moment, and if it has
     * still not moved then kill it so that it restarts.
     *
     * A second wake seconds after the first must not be mistaken for proof that the first one is
     * responding, or every stuck duty is killed twice. A wake only counts as handled once the
     * service's beat has moved past it.
     */
    private fun wakeOrRestart(ctx: Context, live: DutyService, now: Long, finish: BroadcastFinish) {
        val beat = live.lastBeatElapsed
        if (now - beat >= 120_000L) {
            val pending = staleWakeAt
            // Example: with the beat at 0, a wake at 130000 sets staleWakeAt to 130000 and arms a
            // check at 145000. At 145000 the mark is past the beat and 15000 ms old, so the
            // process is killed. A wake at 133000 fails the half-interval test (3000 < 7500) and
            // only moves the mark. Once the beat moves past the mark, the cycle starts over.
            if (pending > beat && now - pending >= STALE_RECHECK_MS / 2) {
                killStuck(ctx, now, beat)
                return
            }
            staleWakeAt = now
            WakeAlarm.armWatchdog(ctx, now + STALE_RECHECK_MS)
        }

        // A refused post means the service cannot take events: treat it as stuck.
        if (!live.post(DutyEvent.Wake, finish.handOff())) killStuck(ctx, now, beat)
    }

    private fun killStuck(ctx: Context, now: Long, beat: Long) {
        DutyLog.w("duty_stuck", "beat ${(now - beat) / 1000} s ago")
        // Re-arm first so the restarted process is woken soon after the kill.
        WakeAlarm.armWatchdog(ctx, now + STUCK_REARM_MS)
        Process.killProcess(Process.myPid())
    }

    /** Is this wake allowed to attempt a start? */
    private fun causeMayHavePassed(ctx: Context, now: Long): Boolean {
        val blocked = DutyStore.blocked(ctx) ?: return true
        return when (blocked) {
            BlockReason.LOCATION_OFF -> {
                // A probe result of true or null both count as location being back; only an
                // explicit false keeps the block.
                if (DeviceProbe.loc(ctx).on != false) return causePassed(ctx)
                backOff(ctx, now)
            }

            // A revoked permission cannot be restored from here.
            BlockReason.PERMISSION -> false

            // Try a start once; later wakes do not retry until the backoff is cleared.
            BlockReason.FGS_NOT_ALLOWED, BlockReason.BG_RESTRICTED -> oneRetry(ctx)
        }
    }

    /** The cause is gone: clear the backoff and let the start proceed. */
    private fun causePassed(ctx: Context): Boolean {
        DutyStore.setBlockedBackoff(ctx, 0)
        return true
    }

    /** Cause still present: back off, and do not attempt. */
    private fun backOff(ctx: Context, now: Long): Boolean {
        val level = DutyStore.blockedBackoff(ctx)
        // The level is raised after indexing, so level 0 waits 5 minutes, level 1 waits 10, and
        // level 2 or higher is capped at 15.
        val next = LOCATION_OFF_BACKOFF_MS[(level + 1).coerceAtMost(LOCATION_OFF_BACKOFF_MS.lastIndex)]
        WakeAlarm.armWatchdog(ctx, now + next)
        DutyStore.setBlockedBackoff(ctx, level + 1)
        return false
    }

    private fun oneRetry(ctx: Context): Boolean {
        // The counter is shared with the location backoff: any positive value, set here or by
        // backOff, blocks further attempts until it is reset to 0.
        if (DutyStore.blockedBackoff(ctx) > 0) return false
        DutyStore.setBlockedBackoff(ctx, 1)
        return true
    }

    companion object {
        val LOCATION_OFF_BACKOFF_MS = longArrayOf(
            2 * 60_000L, 5 * 60_000L, 10 * 60_000L, 15 * 60_000L,
        )
        const val STALE_RECHECK_MS = 15_000L
        const val STUCK_REARM_MS = 5_000L
        const val USER_STOPPED_WINDOW_MS = 30 * 60_000L

        // Static: a receiver instance is fresh every wake.
        @Volatile private var staleWakeAt = 0L
    }
}

/*
 * Turns system screen, Doze, power-save and battery broadcasts into deduplicated DutyEvent
 * callbacks and owns two partial wake locks that callers toggle. start registers one receiver on
 * the given handler and immediately emits the current screen, idle and power state, because each
 * last-seen field starts null. Later broadcasts pass through onBroadcast into screen, idle or
 * power, which forward only changes. stop unregisters the receiver and releases both locks, and
 * start may be called again afterwards.
 */
package com.welraro.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.PowerManager.WakeLock

/**
 * Holds the duty wake locks and forwards screen, Doze and power changes as [DutyEvent]s.
 *
 * Two wake locks, and they are never the same lock:
 *
 * - [longLock]: held for at most [LONG_TIMEOUT_MS] (15 minutes).
 * - [syncLock]: held for at most [SYNC_TIMEOUT_MS] (45 seconds) around a sync.
 *
 * Both acquires are time-bounded, so neither lock can be held forever.
 */
class PowerGuard(
    private val ctx: Context,
    private val handler: Handler,
    private val onEvent: (DutyEvent) -> Unit,
) {
    private val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Both locks are partial and not reference-counted, so one release frees a lock however many
     * times it was acquired.
     */
    private val longLock: WakeLock = partialLock(LONG_TAG)
    private val syncLock: WakeLock = partialLock(SYNC_TAG)

    /** True while the long lock is held. */
    val longHeld: Boolean get() = longLock.isHeld

    private var registered: Boolean = false
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = onBroadcast(i)
    }

    /** Dedupe: we only forward transitions. */
    private var lastScreen: Boolean? = null
    private var lastIdle: Boolean? = null
    /**
     * Last emitted power event; power falls back to its pct and charging when it is called without
     * a battery intent.
     */
    private var lastPower: DutyEvent.Power? = null

    fun start() {
        if (registered) return
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery state.
        val sticky = ctx.registerSystemReceiver(receiver, f, handler)
        registered = true
        // Seeding from the PowerManager after registering means these first calls always emit,
        // since lastScreen and lastIdle are still null.
        screen(pm.isInteractive)
        idle(pm.isDeviceIdleMode)
        power(sticky)
    }

    fun stop() {
        if (registered) {
            ctx.unregisterReceiver(receiver)
            registered = false
        }
        // Locks are released even when the receiver was never registered, so stop also clears a
        // lock taken before start.
        release(longLock)
        release(syncLock)
    }

    fun holdLong(on: Boolean) {
        if (on) longLock.acquire(LONG_TIMEOUT_MS) else release(longLock)
    }

    fun acquireSync() {
        syncLock.acquire(SYNC_TIMEOUT_MS)
    }

    fun releaseSync() {
        release(syncLock)
    }

    /** True while the device is in Doze idle mode. */
    fun deepIdle(): Boolean = pm.isDeviceIdleMode

    private fun onBroadcast(i: Intent) {
        when (i.action) {
            Intent.ACTION_SCREEN_ON -> screen(true)
            Intent.ACTION_SCREEN_OFF -> screen(false)
            PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> idle(pm.isDeviceIdleMode)
            // The power-save broadcast carries no battery data, so null keeps the previous percent
            // and charging flag and only saveMode and locMode are re-read.
            PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> power(null)
            Intent.ACTION_BATTERY_CHANGED -> power(i)
        }
    }

    private fun screen(on: Boolean) {
        if (on == lastScreen) return
        lastScreen = on
        onEvent(DutyEvent.Screen(on))
    }

    private fun idle(on: Boolean) {
        if (on == lastIdle) return
        lastIdle = on
        onEvent(DutyEvent.DeepIdle(on))
    }

    private fun power(battery: Intent?) {
        val prev = lastPower
        // Example: level 45 on scale 200 gives 22. Without an intent the previous pct is kept, and
        // it stays null before any battery broadcast.
        val pct = battery?.let { percent(it) } ?: prev?.pct
        val e = DutyEvent.Power(
            saveMode = pm.isPowerSaveMode,
            locMode = if (Build.VERSION.SDK_INT >= 28) pm.locationPowerSaveMode else 0,
            pct = pct,
            charging = if (battery != null) charging(battery) else prev?.charging ?: false,
        )
        // An event equal to the last one is dropped, so repeated battery broadcasts with unchanged
        // values send nothing.
        if (e == prev) return
        lastPower = e
        onEvent(e)
    }

    companion object {
        internal const val LONG_TAG = "welraro:duty"
        internal const val LONG_TIMEOUT_MS = 15 * 60_000L
        internal const val SYNC_TAG = "welraro:sync"
        internal const val SYNC_TIMEOUT_MS = 45_000L

        internal fun percent(battery: Intent): Int? {
            val lv = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val sc = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // A missing level or a zero or missing scale yields null instead of dividing by zero.
            if (lv < 0 || sc <= 0) return null
            return (lv * 100 / sc).coerceIn(0, 100)
        }

        internal fun charging(battery: Intent): Boolean {
            val s = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            val plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            // Any plug source counts as charging whatever the status says, so a full battery that
            // is still plugged in reports true.
            return plugged != 0 || s == BatteryManager.BATTERY_STATUS_CHARGING
        }
    }

    private fun partialLock(tag: String): WakeLock =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply { setReferenceCounted(false) }

    private fun release(l: WakeLock) {
        if (l.isHeld) l.release()
    }
}

/** Registers [r] on [handler]; on API 33+ with `RECEIVER_NOT_EXPORTED`. Returns the sticky intent, if any. */
fun Context.registerSystemReceiver(r: BroadcastReceiver, f: IntentFilter, handler: Handler): Intent? =
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(r, f, null, handler, Context.RECEIVER_NOT_EXPORTED)
    else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(r, f, null, handler)

/*
 * Collects read-only snapshots of the device's power, location, network, notification and identity
 * state, and turns some of them into a set of user-fixable problems. Every system call goes
 * through read, which turns a thrown runtime exception into null and logs each failing key once
 * per process. The public builders fetch a system service once and pass it into small private
 * predicates, so problems and check reuse the same rules as power, loc and ui. Callers own the
 * WakePolicy, hold flag, visibility, NetworkWatcher and DNS timing that are passed in; nothing is
 * cached between calls.
 */
package com.welraro.duty.probe

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.welraro.duty.DutyLog
import com.welraro.duty.Problem
import com.welraro.duty.WakePolicy
import com.welraro.duty.location.LocationSource
import com.welraro.duty.location.Perm
import com.welraro.duty.net.DevInfo
import com.welraro.duty.net.LocInfo
import com.welraro.duty.net.NetInfo
import com.welraro.duty.net.NetworkWatcher
import com.welraro.duty.net.PowerInfo
import com.welraro.duty.net.UiInfo
import java.util.Collections
import java.util.EnumSet

/**
 * Reads the *device* — hardware, ROM, OS, and which system toggles are on.
 *
 * We read state, we never change it. A call that throws fails only its
 * piece (`null`); the failure is logged once per fact and process under
 * `probe_read_failed`.
 */
object DeviceProbe {

    /**
     * Channel id read by offersRing; public so other code can name the same channel.
     */
    const val OFFERS_CHANNEL = "offers_v2"

    /**
     * Keys whose failure has already been logged; synchronized so concurrent probes log a given
     * key at most once, and it only grows, by one entry per distinct key.
     */
    private val loggedFailures: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Battery + power policy: how the system is treating us right now. */
    fun power(ctx: Context, policy: WakePolicy, held: Boolean): PowerInfo {
        // Fetched once and shared by the power-mode reads; if the service is absent, those reads
        // yield null rather than failing.
        val pm = powerManager(ctx)
        return PowerInfo(
            pct = read("battery_pct") { batteryPercent(ctx) },
            charging = read("charging") {
                (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.isCharging
            },
            save = read("power_save") { pm?.isPowerSaveMode },
            locMode = read("loc_save_mode") { locationSaveMode(pm) },
            idle = read("idle") { pm?.isDeviceIdleMode },
            lightIdle = read("light_idle") { lightIdle(pm) },
            exempt = read("exempt") { batteryExempt(ctx, pm) },
            restricted = read("restricted") { restrictedInBackground(ctx) },
            bucket = read("bucket") { standbyBucket(ctx) },
            wake = policy,
            held = held,
        )
    }

    /** Location capability state; a failed read stays `null`. */
    fun loc(ctx: Context): LocInfo {
        // May be null; locationOn then falls back to the legacy setting, while the provider reads
        // become null.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return LocInfo(
            on = read("loc_on") { locationOn(ctx, lm) },
            gps = read("loc_gps") { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) },
            net = read("loc_net") { lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) },
            perm = read("loc_perm") { permissionLevel(ctx) },
            background = read("loc_bg") { Perm.hasBackground(ctx) },
        )
    }

    /** Network as [NetworkWatcher] tracks it, plus a DNS timing the caller
     *  measured. `null` means "did not measure". */
    fun net(ctx: Context, watcher: NetworkWatcher, nowElapsedMs: Long, dnsMs: Long?): NetInfo =
        NetInfo(
            type = watcher.type(),
            validated = watcher.validated,
            saver = read("data_saver") { watcher.dataSaver() },
            offlineS = watcher.offlineSeconds(nowElapsedMs),
            dnsMs = dnsMs,
        )

    /** UI / system-state inputs. */
    fun ui(ctx: Context, visible: Boolean): UiInfo {
        // The same manager feeds the master switch and all three channel reads.
        val nm = notificationManager(ctx) // read once, reused for the notification reads
        return UiInfo(
            notif = read("notif") { nm?.areNotificationsEnabled() },
            offersCh = read("offers_ch") { offersRing(nm) },
            dutyCh = read("duty_ch") { channelShown(nm, "duty_status") },
            alertsCh = read("alerts_ch") { importance(nm, "duty_alerts") },
            overlay = read("overlay") { Settings.canDrawOverlays(ctx) },
            visible = visible,
            interactive = read("interactive") { powerManager(ctx)?.isInteractive },
            lowRam = read("low_ram") { lowRamDevice(ctx) },
        )
    }

    /** Device identity. */
    fun dev(ctx: Context): DevInfo =
        DevInfo(
            maker = RomInfo.maker(),
            brand = RomInfo.brand(),
            model = Build.MODEL,
            sdk = Build.VERSION.SDK_INT,
            rom = RomInfo.rom(),
            gms = read("gms") { LocationSource.playServicesReady(ctx) },
        )

    /** The current problems. Each item names what the user can change; an
     *  indeterminate read raises nothing. */
    fun problems(ctx: Context): Set<Problem> {
        // Starts empty; a fact is only added on a definite bad answer.
        val raised = EnumSet.noneOf(Problem::class.java)

        // Comparing with false means a failed read (null) raises nothing, and the same pattern
        // holds for every line below.
        if (read("fine") { Perm.hasFine(ctx) } == false) raised += Problem.NO_PRECISE
        if (read("loc_bg") { Perm.hasBackground(ctx) } == false) raised += Problem.NO_BACKGROUND_LOCATION
        // accuracyOff does its own reads and already returns false on anything unknown.
        if (accuracyOff(ctx)) raised += Problem.ACCURACY_OFF
        // Raised only when the watcher's status equals exactly RESTRICT_BACKGROUND_STATUS_ENABLED;
        // any other value or a failed read is ignored.
        if (read("data_saver") { NetworkWatcher.dataSaver(ctx) } ==
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) raised += Problem.DATA_SAVER
        // The power manager is fetched again here, since problems builds no shared one.
        if (read("exempt") { batteryExempt(ctx, powerManager(ctx)) } == false) raised += Problem.BATTERY_OPTIMIZED
        val nm = notificationManager(ctx)
        // Raised if either the app-wide switch is off or the offers channel would not ring; a null
        // from either side does not count.
        if (read("notif") { nm?.areNotificationsEnabled() } == false ||
            read("offers_ch") { offersRing(nm) } == false
        ) raised += Problem.NOTIFICATIONS_OFF
        // Uses the shared predicate, so low-RAM devices and unknown reads never raise this.
        if (!canDrawOverlays(ctx)) raised += Problem.OVERLAY_OFF

        return raised
    }

    /**
     * Read everything that can silently stop a duty, in one pass, using the
     * same predicates as the readers above. An indeterminate read falls back
     * to a fixed default per key; failed reads are logged like everywhere else.
     */
    fun check(ctx: Context): Map<String, Any?> {
        // Services and the location snapshot are read once and reused across the map, so its keys
        // agree with each other.
        val pm = powerManager(ctx)
        val nm = notificationManager(ctx)
        // Going through loc means its failure keys (loc_on, loc_bg, …) are shared with this map's
        // entries.
        val l = loc(ctx)
        // Unknown reads fall back per key: permission and restriction flags default to false,
        // switches and channels default to true, the bucket stays null, and the two integer modes
        // default to 0 and 1.
        return mapOf(
            "sdk" to Build.VERSION.SDK_INT,
            "maker" to RomInfo.maker(),
            "brand" to RomInfo.brand(),
            "model" to (Build.MODEL ?: ""),
            "rom" to RomInfo.rom(),
            "gms" to (read("gms") { LocationSource.playServicesReady(ctx) } ?: false),
            "lowRam" to lowRam(ctx),
            "fine" to (read("fine") { Perm.hasFine(ctx) } ?: false),
            "coarse" to (read("coarse") { Perm.hasCoarse(ctx) } ?: false),
            "background" to (l.background ?: false),
            "notifications" to (read("notif") { nm?.areNotificationsEnabled() } ?: true),
            "offersChannel" to (read("offers_ch") { offersRing(nm) } ?: true),
            "dutyChannel" to (read("duty_ch") { channelShown(nm, "duty_status") } ?: true),
            "alertsChannel" to (read("alerts_ch") { channelShown(nm, "duty_alerts") } ?: true),
            "overlay" to (read("overlay") { Settings.canDrawOverlays(ctx) } ?: true),
            "locationOn" to (l.on ?: true),
            "gpsOn" to (l.gps ?: true),
            "accuracyOn" to (l.on == false || l.net != false),
            "batteryExempt" to (read("exempt") { batteryExempt(ctx, pm) } ?: true),
            "bgRestricted" to (read("restricted") { restrictedInBackground(ctx) } ?: false),
            "standbyBucket" to read("bucket") { standbyBucket(ctx) },
            "powerSave" to (read("power_save") { pm?.isPowerSaveMode } ?: false),
            "locationPowerSaveMode" to (read("loc_save_mode") { locationSaveMode(pm) } ?: 0),
            "exactAlarms" to (read("exact_alarms") { exactAlarmsAllowed(ctx) } ?: true),
            "dataSaver" to (read("data_saver") { NetworkWatcher.dataSaver(ctx) }
                ?: ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED),
        )
    }

    // Named predicates shared by the readers above.

    fun lowRam(ctx: Context): Boolean = read("low_ram") { lowRamDevice(ctx) } ?: false

    /**
     * Low-RAM devices are treated as able to draw overlays without asking Settings.
     */
    fun canDrawOverlays(ctx: Context): Boolean {
        if (lowRam(ctx)) return true
        // Only a definite false denies; a failed read counts as allowed.
        return read("overlay") { Settings.canDrawOverlays(ctx) } != false
    }

    // region The underlying facts

    // The documented percent value first (charge *counter*, µAh, is a different quantity), then the sticky battery intent.
    private fun batteryPercent(ctx: Context): Int? {
        // Values outside 1..100, including 0, are discarded so the sticky intent is tried instead.
        val prop = (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 1..100 }
        if (prop != null) return prop
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to anything.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Guards against missing extras and division by zero.
        if (level < 0 || scale <= 0) return null
        // Scales level to a percent, e.g. level 45 of scale 50 gives 45*100/50 = 90; the clamp
        // caps odd level/scale pairs at 0..100.
        return (level * 100 / scale).coerceIn(0, 100)
    }

    /**
     * Below API 28, or without a power manager, the mode reads as unknown.
     */
    private fun locationSaveMode(pm: PowerManager?): Int? =
        if (Build.VERSION.SDK_INT >= 28 && pm != null) pm.locationPowerSaveMode else null

    /**
     * Light idle is only queried on API 33 and up.
     */
    private fun lightIdle(pm: PowerManager?): Boolean? =
        if (Build.VERSION.SDK_INT >= 33 && pm != null) pm.isDeviceLightIdleMode else null

    /**
     * Null when there is no power manager, which problems and check treat as not a problem.
     */
    private fun batteryExempt(ctx: Context, pm: PowerManager?): Boolean? =
        pm?.isIgnoringBatteryOptimizations(ctx.packageName)

    /**
     * Background restriction exists from API 28; earlier versions report unknown.
     */
    private fun restrictedInBackground(ctx: Context): Boolean? =
        if (Build.VERSION.SDK_INT >= 28) activityManager(ctx)?.isBackgroundRestricted else null

    /**
     * The standby bucket is passed through as the raw platform integer.
     */
    private fun standbyBucket(ctx: Context): Int? =
        if (Build.VERSION.SDK_INT >= 28)
            (ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)?.appStandbyBucket
        else null

    /**
     * A missing activity manager reads as not low-RAM, so read wraps a value that is never null.
     */
    private fun lowRamDevice(ctx: Context): Boolean = activityManager(ctx)?.isLowRamDevice ?: false

    /** Can this app fire exact alarms? (Android 12+: the SCHEDULE_EXACT_ALARM
     *  grant.) Pre-12 there is no grant to lose, so pre-12 reads "allowed". */
    private fun exactAlarmsAllowed(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31)
            (ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
                ?.canScheduleExactAlarms() ?: true
        else true

    /** System location toggle — the framework's own answer on API 28+, the
     *  legacy Settings.Secure mode otherwise. */
    private fun locationOn(ctx: Context, lm: LocationManager?): Boolean =
        if (Build.VERSION.SDK_INT >= 28 && lm != null) lm.isLocationEnabled
        else legacyLocationMode(ctx) != Settings.Secure.LOCATION_MODE_OFF

    // Legacy location mode; a missing setting reads as off.
    private fun legacyLocationMode(ctx: Context): Int =
        Settings.Secure.getInt(
            ctx.contentResolver,
            Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_OFF,
        )

    /**
     * Fine is tested first, so an app holding both grants reports "fine".
     */
    private fun permissionLevel(ctx: Context): String = when {
        Perm.hasFine(ctx) -> "fine"
        Perm.hasCoarse(ctx) -> "coarse"
        else -> "none"
    }

    /** Location is on but the network provider is off. Only raised when Play
     *  services are ready; an unknown read raises nothing. */
    private fun accuracyOff(ctx: Context): Boolean {
        // Without a location manager there is nothing to judge, so nothing is raised.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // Location must be definitely on; off or unknown stops here.
        if (read("loc_on") { locationOn(ctx, lm) } != true) return false
        // The network provider must be definitely off; on or unknown stops here.
        if (read("loc_net") { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } != false) return false
        // Even then, raised only when Play services are confirmed ready.
        return read("gms") { LocationSource.playServicesReady(ctx) } == true
    }

    /**
     * Null before API 26, without a manager, or when the channel does not exist.
     */
    private fun importance(nm: NotificationManager?, id: String): Int? =
        if (Build.VERSION.SDK_INT >= 26 && nm != null) nm.getNotificationChannel(id)?.importance else null

    /**
     * Will this channel show a notification? A missing channel or unknown
     * importance counts as shown — only importance NONE hides it.
     */
    private fun channelShown(nm: NotificationManager?, id: String): Boolean =
        importance(nm, id)?.let { it != NotificationManager.IMPORTANCE_NONE } ?: true

    /**
     * Will OFFERS ring? The offers channel must be high importance AND have a
     * sound. Unknown is not a reason to raise: a missing channel and pre-26
     * count as ringing.
     */
    private fun offersRing(nm: NotificationManager?): Boolean {
        // Before API 26 there are no channels, so offers count as ringing.
        if (Build.VERSION.SDK_INT < 26) return true
        // A channel that has not been created yet also counts as ringing.
        val channel = nm?.getNotificationChannel(OFFERS_CHANNEL) ?: return true
        // Both must hold: e.g. high importance with a null sound returns false.
        return channel.importance >= NotificationManager.IMPORTANCE_HIGH && channel.sound != null
    }

    /**
     * A safe cast, so an unexpected service type yields null instead of throwing.
     */
    private fun powerManager(ctx: Context): PowerManager? =
        ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager

    private fun notificationManager(ctx: Context): NotificationManager? =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    private fun activityManager(ctx: Context): ActivityManager? =
        ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    // endregion

    // A throwing read fails only its piece; the failure is logged once per fact.
    private fun <T> read(what: String, block: () -> T?): T? = try {
        // The block runs synchronously; its own null result passes through unchanged.
        block()
    } catch (e: RuntimeException) {
        // Only the exception's class name is logged, under the fact's key; later failures of the
        // same key stay silent.
        if (loggedFailures.add(what)) DutyLog.w("probe_read_failed", "$what: ${e.javaClass.simpleName}")
        // Other throwables are not caught here and propagate to the caller.
        null
    }
}

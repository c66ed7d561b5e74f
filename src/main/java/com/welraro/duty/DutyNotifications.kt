/*
 * Builds, posts and cancels the package's notifications and keeps their three channels named in
 * the current language. ensureChannels records that language in namedIn; ongoing() re-runs it only
 * when the view's language differs, while alert() runs it on every post. Alerts limit their sound
 * per kind through soundAllowed and a wall-clock time kept in DutyStore, and every post or cancel
 * logs a RuntimeException instead of throwing it. Below API 26 the builder's priority and defaults
 * stand in for the channel settings.
 */
package com.welraro.duty

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Every notification the package posts: the ongoing foreground notification and the alerts,
 * together with the channels they are posted on.
 */
object DutyNotifications {

    /** ID of the ongoing foreground notification. */
    const val ONGOING_ID = 7301

    /** High-importance channel. */
    const val CH_ALERTS = "duty_alerts"

    /** Channel the alerts are posted on, at default importance. */
    const val CH_PROBLEMS = "duty_problems"

    /** Channel of the ongoing notification: low importance, no badge, no sound, no vibration. */
    const val CH_STATUS = "duty_status"

    /**
     * Distinct request codes keep the repost broadcast and the open-app activity intent as
     * separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes each one in place on every build.
     */
    private const val REQ_REPOST = 7299
    private const val REQ_OPEN_APP = 7300

    /**
     * Group for alerts posted inside the [SOUND_GAP_MS] window. With summary alert
     * behaviour, a grouped child makes no sound.
     */
    private const val SILENT_GROUP = "silent"

    /**
     * Minimum wall-clock gap between two audible alerts of the same kind.
     */
    const val SOUND_GAP_MS = 30L * 60_000L

    /** Accent colour of every notification. */
    private const val BRAND_COLOR = 0xFF087C68.toInt()

    /** A channel's id, the key of its localized name, its importance, and whether it is
     *  silenced (no badge, sound or vibration). */
    data class ChannelSpec(
        val id: String,
        val name: DutyText.Key,
        val importance: Int,
        val quiet: Boolean,
    )

    /** The channels created by [ensureChannels]. */
    internal val CHANNELS = listOf(
        ChannelSpec(CH_STATUS, DutyText.Key.CH_STATUS, NotificationManager.IMPORTANCE_LOW, quiet = true),
        ChannelSpec(CH_PROBLEMS, DutyText.Key.CH_PROBLEMS, NotificationManager.IMPORTANCE_DEFAULT, quiet = false),
        ChannelSpec(CH_ALERTS, DutyText.Key.CH_ALERTS, NotificationManager.IMPORTANCE_HIGH, quiet = false),
    )

    /** The language the channels were last named in; the channels are re-created with new
     *  names when the language changes. */
    @Volatile private var namedIn: Language? = null

    /**
     * Creates or updates the channels (API 26+) with their names in [lang]. Failures are
     * logged per channel.
     */
    fun ensureChannels(ctx: Context, lang: Language = DutyText.language(ctx)) {
        // Channels exist only from API 26. Below it the call returns before namedIn is set, so
        // ongoing() calls again on every render and returns at once each time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = manager(ctx) ?: return
        namedIn = lang
        for (spec in CHANNELS) {
            val ch = NotificationChannel(spec.id, DutyText.get(spec.name, lang), spec.importance)
            // From API 26, sound and vibration belong to the channel, so the status channel is
            // silenced here rather than on each notification.
            if (spec.quiet) {
                ch.setShowBadge(false)
                ch.setSound(null, null)
                ch.enableVibration(false)
            }
            try {
                nm.createNotificationChannel(ch)
            } catch (e: RuntimeException) {
                DutyLog.e("notif_channel", e, spec.id)
            }
        }
    }

    /**
     * Returns the foreground notification for view on the status channel, without posting it.
     */
    fun ongoing(ctx: Context, view: NotificationView): Notification {
        // Also the re-name path for a language switch: the same view that repaints the
        // notification carries the language, so the channel cannot fall a render behind.
        if (namedIn != view.language) ensureChannels(ctx, view.language)
        val shown = DutyText.ongoing(view)
        val b = builder(ctx, CH_STATUS)
            .setSmallIcon(smallIcon(ctx))
            .setColor(BRAND_COLOR)
            .setContentTitle(shown.title)
            .setContentText(shown.text)
            .setStyle(Notification.BigTextStyle().bigText(shown.big))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setContentIntent(openApp(ctx))
            // A swipe must not remove it for good: the delete intent asks for a re-post.
            .setDeleteIntent(repost(ctx))
        // From API 31 the platform may delay showing a new foreground-service notification;
        // FOREGROUND_SERVICE_IMMEDIATE asks for it to be shown at once.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        // Before API 26 there is no channel to silence it, so the builder is made quiet directly.
        if (Build.VERSION.SDK_INT < 26) quietBelow26(b)
        return b.build()
    }

    /**
     * Posts the alert [kind]. It sounds only when the last audible post of the same kind is
     * at least [SOUND_GAP_MS] old; only an audible, successful post restarts that window.
     */
    fun alert(ctx: Context, kind: Alert, lang: Language = DutyText.language(ctx)) {
        val nm = manager(ctx) ?: return
        // The channel names follow the language of the alert text.
        ensureChannels(ctx, lang)
        // Wall-clock time, the same clock as the stored value. Example: last sound at 1,000,000
        // and now 2,000,000 is a gap of 1,000,000 ms, under the 1,800,000 ms of SOUND_GAP_MS, so
        // this post is silent.
        val now = System.currentTimeMillis()
        val audible = soundAllowed(DutyStore.lastAlertAt(ctx, kind), now)
        val shown = DutyText.alert(kind, lang)
        val b = builder(ctx, CH_PROBLEMS)
            .setSmallIcon(smallIcon(ctx))
            .setColor(BRAND_COLOR)
            .setContentTitle(shown.title)
            .setContentText(shown.text)
            .setStyle(Notification.BigTextStyle().bigText(shown.big))
            .setCategory(Notification.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setLocalOnly(true)
            .setContentIntent(openApp(ctx))
        if (Build.VERSION.SDK_INT >= 26) {
            // Alerts with a timeout remove themselves.
            kind.timeoutMs?.let { b.setTimeoutAfter(it) }
            // A silent alert joins a group whose alerting is left to the summary only. This method
            // posts no summary, so the child makes no sound.
            if (!audible) b.setGroup(SILENT_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        } else {
            // Below API 26 the same choice is made through the builder's defaults: the default
            // sound when audible, none otherwise.
            soundBelow26(b, audible)
        }
        // Each kind has its own notification ID, so a repeat of the same kind replaces the
        // previous alert instead of stacking.
        val ok = post(nm, kind.notificationId, b.build(), kind.name)
        // A failed or silent post leaves the stored time alone, so the next audible chance is
        // measured from the last sound actually made.
        if (ok && audible) DutyStore.setLastAlertAt(ctx, kind, now)
    }

    fun cancel(ctx: Context, kind: Alert) {
        cancelId(manager(ctx) ?: return, kind.notificationId)
    }

    /**
     * Cancels every Alert kind by its ID; a failure on one is logged and the rest still run.
     */
    fun cancelAlerts(ctx: Context) {
        val nm = manager(ctx) ?: return
        for (kind in Alert.entries) cancelId(nm, kind.notificationId)
    }

    /**
     * A value of 0 means not yet resolved. iconChoice never returns 0 because its last fallback is
     * a platform icon, so after the first call the cache always hits.
     */
    @Volatile private var cachedIcon = 0

    /**
     * The small icon: the `notification_icon` drawable when the app has one, then the app
     * icon, then a platform icon. Cached once resolved.
     */
    fun smallIcon(ctx: Context): Int {
        if (cachedIcon != 0) return cachedIcon
        // getIdentifier returns 0 when the app has no drawable of that name, and iconChoice treats
        // 0 as absent.
        val named = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
        cachedIcon = iconChoice(named, ctx.applicationInfo.icon)
        return cachedIcon
    }

    /** Null when the notification service is unavailable. */
    private fun manager(ctx: Context): NotificationManager? =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /**
     * From API 26 a builder must name its channel. Older builders take none, and the channel
     * argument is ignored there.
     */
    private fun builder(ctx: Context, channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, channel) else @Suppress("DEPRECATION") Notification.Builder(ctx)

    /** Before API 26: low priority and no default sound, vibration or lights. */
    private fun quietBelow26(b: Notification.Builder) {
        @Suppress("DEPRECATION")
        b.setPriority(Notification.PRIORITY_LOW)
        @Suppress("DEPRECATION")
        b.setDefaults(0)
    }

    /** Before API 26: default priority, with the default sound only when [sound] is set. */
    private fun soundBelow26(b: Notification.Builder, sound: Boolean) {
        @Suppress("DEPRECATION")
        b.setPriority(Notification.PRIORITY_DEFAULT)
        @Suppress("DEPRECATION")
        b.setDefaults(if (sound) Notification.DEFAULT_SOUND else 0)
    }

    private fun openApp(ctx: Context): PendingIntent {
        // When the package manager reports no launch activity, this falls back to a MAIN/LAUNCHER
        // intent limited to this package.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // NEW_TASK lets the activity start from outside an activity context; RESET_TASK_IF_NEEDED
        // reuses an existing task of the app.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return PendingIntent.getActivity(ctx, REQ_OPEN_APP, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun repost(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(ctx, REQ_REPOST,
            DutyCommandReceiver.intent(ctx, "com.welraro.duty.REPOST"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** A notification is best effort: a RuntimeException is logged, not thrown to the
     *  caller. */
    private fun post(nm: NotificationManager, id: Int, n: Notification, what: String): Boolean =
        try {
            nm.notify(id, n)
            true
        } catch (e: RuntimeException) {
            DutyLog.e("notif_post", e, what)
            false
        }

    private fun cancelId(nm: NotificationManager, id: Int) {
        try {
            nm.cancel(id)
        } catch (e: RuntimeException) {
            DutyLog.e("notif_cancel", e, id.toString())
        }
    }

    /**
     * The small-icon decision: the named drawable, then the app icon, then a platform icon.
     */
    internal fun iconChoice(named: Int, app: Int): Int =
        when {
            named != 0 -> named
            app != 0 -> app
            else -> android.R.drawable.ic_menu_mylocation
        }

    /** Whether an alert may sound. A first fire — or one after a clock that ran
     *  backwards — always may. */
    internal fun soundAllowed(lastAtWallMs: Long?, nowWallMs: Long): Boolean =
        lastAtWallMs == null || nowWallMs < lastAtWallMs || nowWallMs - lastAtWallMs >= SOUND_GAP_MS

}

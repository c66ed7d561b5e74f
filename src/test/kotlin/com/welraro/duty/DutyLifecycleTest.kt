/*
 * Covers how the duty service is started, kept running and stopped from the system side: the wake
 * alarm, boot and package-replaced broadcasts, location and network supervision, loss of
 * permission, the keep-warm binding, the overlay bubble and refused foreground starts. A start the
 * code asks for stays in Robolectric's started-service queue, so tests peek at its origin extra
 * before DutyHost.runStarted takes and runs it. A refused foreground start must leave a block mark
 * in DutyStore, an alert, a blocked status and a watchdog alarm 120 s ahead, whereas a revoked
 * permission blocks with no alarm at all.
 */
package com.welraro.duty

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Process
import android.os.SystemClock
import com.welraro.duty.host.DutyFixture
import com.welraro.duty.host.DutyHost
import com.welraro.duty.net.FixQueue
import com.welraro.duty.ui.BubbleController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DutyLifecycleTest : DutyFixture() {

    /** The origin of the start the code asked the system for, left queued for runStarted. */
    private fun requestedOrigin(): String? =
        shadowOf(app).peekNextStartedService()?.getStringExtra(ServiceStarter.EXTRA_ORIGIN)

    /**
     * An explicit intent, so only the named receiver class gets it.
     */
    private fun broadcast(receiver: Class<*>, action: String) {
        app.sendBroadcast(Intent(app, receiver).setAction(action))
        DutyHost.idle()
    }

    /**
     * Tells the service whether the app is visible.
     */
    private fun visible(visible: Boolean) {
        DutyCommandReceiver.send(app, DutyCommandReceiver.ACTION_VISIBILITY) {
            putExtra(DutyCommandReceiver.EXTRA_VISIBLE, visible)
        }
        DutyHost.idle()
    }

    /**
     * The system broadcast sent when location providers change, which the service's supervision
     * listens for.
     */
    private fun providersChanged() {
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        DutyHost.idle()
    }

    private fun alertShown(alert: Alert) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(alert.notificationId)

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)

    /**
     * The problems array of the current status as strings; the status must exist.
     */
    private fun problems() = DutyHost.status()!!.getJSONArray("problems").let { a -> List(a.length()) { a.getString(it) } }

    /**
     * The service connections the app has bound; a non-empty list means keep-warm is bound.
     */
    private fun keepWarmBound() = shadowOf(app).boundServiceConnections

    // ------------------------- 7. wake alarm -----------------------------

    @Test
    fun wakeAlarmReachesLiveService() {
        val service = start()
        firstSync()
        // One second passes so the last beat is older than now.
        DutyHost.advance(1_000)
        assertTrue(service.lastBeatElapsed < SystemClock.elapsedRealtime())
        // fireAlarm returns true when an alarm was armed and fired.
        assertTrue(DutyHost.fireAlarm())
        // The alarm counts as a beat at the current time.
        assertEquals(SystemClock.elapsedRealtime(), service.lastBeatElapsed)
        // Taken as a tick: the fired alarm is armed again.
        assertNotNull(alarms().peekNextScheduledAlarm())
        assertTrue(service.alive)
    }

    @Test
    fun wakeAlarmRestartsStoredDuty() {
        DutyStore.saveSession(app, session())
        // With a stored session and no service, the alarm asks for a start from ALARM.
        broadcast(DutyAlarmReceiver::class.java, WakeAlarm.ACTION_WAKE)
        assertEquals(Origin.ALARM.name, requestedOrigin())
        val service = DutyHost.runStarted()
        assertTrue(service!!.alive)
        // The restarted duty publishes on.
        assertEquals("on", DutyHost.status()?.getString("state"))
    }

    // ------------------------- 8. boot and update ------------------------

    @Test
    fun bootAndUpdateResumeStoredDuty() {
        // Each system broadcast is paired with the origin it must start the service with.
        for ((action, origin) in listOf(Intent.ACTION_BOOT_COMPLETED to Origin.BOOT,
            Intent.ACTION_MY_PACKAGE_REPLACED to Origin.UPDATED)) {
            DutyStore.saveSession(app, session())
            broadcast(DutyBootReceiver::class.java, action)
            assertEquals(action, origin.name, requestedOrigin())
            assertTrue(action, DutyHost.runStarted()!!.alive)
            assertEquals(action, "on", DutyHost.status()?.getString("state"))
            // Shuts the host down so the next round starts with no service running.
            DutyHost.shutdown()
        }
    }

    @Test
    fun bootResumeUploadsNoFixOfTheEarlierBoot() {
        // Queued yesterday and never sent; the phone has restarted since, so its elapsed clock began again.
        FixQueue(app, 0).apply {
            open()
            // elapsedNanos 0 stands for the earlier boot, and the wall time is 86_400_000 ms, that
            // is 24 h, ago.
            enqueue(Fix(24.7, 46.7, elapsedNanos = 0, wallMs = System.currentTimeMillis() - 86_400_000L,
                provider = Provider.GPS), now = false)
            close()
        }
        DutyStore.saveSession(app, session())
        broadcast(DutyBootReceiver::class.java, Intent.ACTION_BOOT_COMPLETED)
        DutyHost.runStarted()
        // The first sync reports no queued fixes, so the stale fix was dropped and not sent.
        assertEquals(0, firstSync().getInt("queued"))
        assertTrue(server.fixes(KEY).isEmpty())
    }

    @Test
    fun bootWithoutStoredDutyPublishesOff() {
        // Publishes a status for the session but saves none, so boot has nothing to resume.
        StoredDuty.publishNotRunning(app, session())
        broadcast(DutyBootReceiver::class.java, Intent.ACTION_BOOT_COMPLETED)
        // No start is asked for, and the status is set to off.
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals("off", DutyHost.status()?.getString("state"))
    }

    // ------------------------- 9. supervision ----------------------------

    @Test
    fun locationOffShowsProblemAndAlertUntilBack() {
        start()
        firstSync()
        // Location goes off, and the providers broadcast tells the service.
        DutyHost.locationOn(false)
        providersChanged()
        assertTrue(problems().contains("location_off"))
        assertNotNull(alertShown(Alert.LOCATION_OFF))
        DutyHost.locationOn(true)
        providersChanged()
        // Once location is back, the problem and its alert are both cleared.
        assertFalse(problems().contains("location_off"))
        assertNull(alertShown(Alert.LOCATION_OFF))
    }

    @Test
    fun noNetworkShowsAfterTwoFailedSyncs() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities leave no usable network, so no request can reach the server.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        start()
        // One failed sync is not yet reported as no_network.
        DutyHost.await { DutyHost.status()?.takeIf { it.optInt("failures") == 1 } }
        assertFalse(problems().contains("no_network"))
        // The first retry waits at most 6 s (5 s backoff, +20 % jitter).
        DutyHost.advance(7_000)
        DutyHost.await { DutyHost.status()?.takeIf { it.optInt("failures") == 2 } }
        assertTrue(problems().contains("no_network"))
        // Neither failed sync reached the server.
        assertEquals(0, server.requests(KEY))
    }

    @Test
    fun revokedPermissionBlocksWithoutWatchdog() {
        val service = start()
        firstSync()
        // All three location permissions are taken back.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Hiding the app asks for a background location request, which the platform refuses.
        visible(false)
        val status = DutyHost.status()!!
        assertEquals("blocked", status.getString("state"))
        assertEquals("permission", status.getString("blocked"))
        assertEquals(BlockReason.PERMISSION, DutyStore.blocked(app))
        assertNotNull(alertShown(Alert.PERMISSION))
        // Unlike a refused start, a permission block arms no alarm.
        assertNull(alarms().peekNextScheduledAlarm())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    // ------------------------- 10. keep-warm, bubble, refusal ------------

    @Test
    fun keepWarmFollowsCfgAndHelloRebinds() {
        // The main process has to be shown as running for keep-warm to bind.
        val main = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(main))
        start()
        firstSync()
        // After the first sync exactly one keep-warm binding exists.
        assertEquals(1, keepWarmBound().size)
        // The main process dies: the system drops the binding.
        keepWarmBound().single().onBindingDied(ComponentName(app, KeepWarmService::class.java))
        assertTrue(keepWarmBound().isEmpty())
        // HELLO makes the service bind again.
        DutyCommandReceiver.send(app, DutyCommandReceiver.ACTION_HELLO)
        DutyHost.idle()
        assertEquals(1, keepWarmBound().size)
        // A complete cfg from the server replaces the local one.
        server.setCfg(KEY, ServerCfg(keepAppWarm = false).toJson())
        // The next 15 s tick's sync brings the new cfg, and the binding is dropped.
        DutyHost.advance(15_000)
        DutyHost.await { keepWarmBound().takeIf { it.isEmpty() } }
        // The server's cfg is also stored with the session.
        assertFalse(DutyStore.loadSession(app)!!.cfg.keepAppWarm)
    }

    @Test
    fun bubbleShowsWhileAppHidden() {
        // Overlays must be allowed for the bubble to show.
        ShadowSettings.setCanDrawOverlays(true)
        // An installed app always has an icon on a phone; Robolectric has none unless given one.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable())
        start()
        firstSync()
        assertFalse(BubbleController.shown)
        visible(false)
        // The bubble shows while the app is hidden and goes away when it is visible again.
        assertTrue(BubbleController.shown)
        visible(true)
        assertFalse(BubbleController.shown)
    }

    @Test
    fun refusedPromotionBlocksAlertsAndArmsWatchdog() {
        DutyStore.saveSession(app, session())
        // Asks for the start, then takes the intent it queued to build the service by hand.
        ServiceStarter.start(app, Origin.ALARM, null)
        val intent = shadowOf(app).nextStartedService
        // The system refuses the promotion of a service started from the background.
        val controller = Robolectric.buildService(DutyService::class.java, intent).create()
        val service = controller.get()
        // startForeground will throw as the system does for a background start.
        shadowOf(service).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
        // The controller is destroyed even when an assertion fails.
        try {
            controller.startCommand(0, 1)
            DutyHost.idle()
            assertEquals(BlockReason.FGS_NOT_ALLOWED, DutyStore.blocked(app))
            assertNotNull(alertShown(Alert.BLOCKED))
            // The watchdog alarm is armed 120_000 ms, that is 2 min, ahead.
            assertEquals(SystemClock.elapsedRealtime() + 120_000, alarms().peekNextScheduledAlarm()?.triggerAtTime)
            assertEquals("fgs_not_allowed", DutyHost.status()?.getString("blocked"))
            // The refused service stops itself.
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun refusedBackgroundStartIsRecordedAlertedAndWatched() {
        DutyStore.saveSession(app, session())
        // The alarm's start runs in the :duty process, and the system refuses it from the background.
        val refusing = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startForegroundService(service: Intent): ComponentName? =
                throw ForegroundServiceStartNotAllowedException("background")
        }
        // Sets the cached process name by reflection, so the starter acts as if it runs in the
        // :duty process.
        val name = DutyProcess::class.java.getDeclaredField("cachedName").apply { isAccessible = true }
        name.set(null, app.packageName + DutyProcess.DUTY_SUFFIX)
        try {
            // The refusal is caught and reported as BLOCKED instead of thrown.
            assertEquals(StartResult.BLOCKED, ServiceStarter.start(refusing, Origin.ALARM, null))
        } finally {
            // Cleared in finally, so later tests do not see the cached name.
            name.set(null, null)
        }
        assertEquals(BlockReason.FGS_NOT_ALLOWED, DutyStore.blocked(app))
        assertNotNull(alertShown(Alert.BLOCKED))
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarms().peekNextScheduledAlarm()?.triggerAtTime)
        // Even with no service created, the status reads blocked.
        assertEquals("blocked", DutyHost.status()?.getString("state"))
    }
}

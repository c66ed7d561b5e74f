/*
 * Checks rules that lie beneath the service and the module: config parsing and its round trip
 * through the store, how start replies reach the page, the notification kind that DutyMachine
 * gives a resumed duty, the locked-boot reminder, and how the location source and network watcher
 * behave after refused registrations. Unlike the other suites it uses no DutyFixture, so setUp
 * prepares the host with DutyHost.ready and clears the stored on-duty flag, and tearDown shuts the
 * host down. DutyMachine.reduce is called directly with a state, an event and a clock value, and
 * the effects it returns are inspected instead of run.
 */
package com.welraro.duty

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.welraro.duty.expo.CourierDutyModule
import com.welraro.duty.host.DutyHost
import com.welraro.duty.location.FixSink
import com.welraro.duty.location.PlatformSource
import com.welraro.duty.net.NetworkWatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@RunWith(RobolectricTestRunner::class)
class DutyRulesTest {
    /**
     * Read anew on each access, so it follows whatever app DutyHost holds.
     */
    private val app get() = DutyHost.app

    @Before
    fun setUp() {
        DutyHost.ready()
        // The store remembers the last flag it wrote across tests; start from "not on duty".
        DutyStore.markOnDutyFlag(app, null)
    }

    @After
    fun tearDown() {
        // Shuts the host down after each test so no service or state carries over.
        DutyHost.shutdown()
    }

    /** A complete config as the JS side sends it, with every optional key set. */
    private val config: Map<String, Any?> = mapOf(
        "url" to URL,
        "apikey" to APIKEY,
        "key" to KEY,
        "dutyId" to "duty-1",
        "seq" to 3,
        "carrying" to true,
        "orderNumber" to 7,
        "language" to "en",
        "cfg" to mapOf("tick_order_s" to 20, "keep_app_warm" to false),
    )

    @Test
    fun configMissingARequiredKeyIsRefused() {
        // The full config parses.
        assertNotNull(SessionConfig.fromMap(config))
        // Missing any of the five required keys gives null rather than a partial config.
        for (k in listOf("url", "apikey", "key", "dutyId", "seq")) {
            assertNull("without $k", SessionConfig.fromMap(config - k))
            // A one-space value counts as blank for the text keys; seq is a number, so it is only
            // tested for absence.
            if (k != "seq") assertNull("blank $k", SessionConfig.fromMap(config + (k to " ")))
        }
    }

    @Test
    fun sessionSurvivesStoreRoundTripAndBlockedMark() {
        val cfg = SessionConfig.fromMap(config)!!
        // The cfg keys arrive in snake case and map onto the fields of ServerCfg.
        assertEquals(SessionConfig(URL, APIKEY, KEY, "duty-1", 3, true, 7, Language.EN,
            ServerCfg(tickOrderS = 20, keepAppWarm = false)), cfg)
        // The service gets the session as the JSON text of toJson.
        DutyStore.saveSession(app, SessionConfig.fromJson(JSONObject(cfg.toJson().toString()))!!)
        assertEquals(cfg, DutyStore.loadSession(app))
        // Marking a block leaves the stored session as it was.
        DutyStore.markBlocked(app, BlockReason.LOCATION_OFF)
        assertEquals(cfg, DutyStore.loadSession(app))
        assertEquals(BlockReason.LOCATION_OFF, DutyStore.blocked(app))
    }

    @Test
    fun everyStartReplyReachesThePageUnchanged() {
        val module = CourierDutyModule()
        // Every StartReply entry is tried, so a new entry is covered too.
        for (reply in StartReply.entries) {
            val replies = DutyHost.Replies()
            answer(replies, reply.toJs())
            // startAnswer must hand the reply's JS form on unchanged.
            assertEquals(reply.name, reply.toJs(), module.startAnswer(replies.next()))
        }
    }

    @Test
    fun resumedDutyShowsRestoringUntilFirstOkReply() {
        val cfg = SessionConfig(URL, APIKEY, KEY, "duty-1", 1, carrying = true, orderNumber = 7)
        // A duty resumed at boot, 1_000 ms on the machine's clock.
        val start = DutyMachine.reduce(DutyState.Off, DutyEvent.Start(cfg, Origin.BOOT), 1_000)
        val first = start.effects.filterIsInstance<DutyEffect.EnsureForeground>().single().view
        // Until the server answers, the notification reads as restoring.
        assertEquals(NotificationView.Kind.RESTORING, first.kind)

        // The sync the start asked for; its no ties the reply to this request.
        val sync = start.effects.filterIsInstance<DutyEffect.StartSync>().single().request
        // An ok reply that confirms carrying and order 7.
        val reply = SyncReply(duty = null, available = true, carrying = true, orderNumber = 7,
            applied = false, fixId = null, serverMs = null, cfg = null)
        val done = DutyMachine.reduce(start.state,
            DutyEvent.SyncDone(SyncOutcome.Ok(reply), "duty-1", sync.no), 2_000)
        // The ok reply switches the notification to the order view.
        val after = done.effects.filterIsInstance<DutyEffect.UpdateNotification>().single().view
        assertEquals(NotificationView.Kind.ORDER, after.kind)
        assertEquals(7L, after.orderNumber)
        // The shown text includes the order number.
        assertTrue(DutyText.ongoing(after).text.contains("7"))

        // A start from the app shows the order view straight away, with no restoring step.
        val fromApp = DutyMachine.reduce(DutyState.Off, DutyEvent.Start(cfg, Origin.APP), 1_000)
        assertEquals(NotificationView.Kind.ORDER,
            fromApp.effects.filterIsInstance<DutyEffect.EnsureForeground>().single().view.kind)
    }

    @Test
    fun lockedBootRemindsOnlyWhenOnDutyAndBootClearsIt() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = Alert.LOCKED_BOOT.notificationId
        // Without a stored session, a locked boot shows no reminder.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertNull(nm.getNotification(id))

        DutyStore.saveSession(app, SessionConfig(URL, APIKEY, KEY, "duty-1", 1))
        // With a session stored, the locked boot shows the reminder.
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertNotNull(nm.getNotification(id))

        // The full boot removes the reminder.
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(nm.getNotification(id))
    }

    @Test
    fun sourceRestartedWithoutBackgroundGrantFeedsNoMoreFixes() {
        // The sink counts fixes and missing-permission calls and ignores everything else.
        val fixes = ArrayList<RawFix>()
        var missing = 0
        val sink = object : FixSink {
            override fun fix(raw: RawFix) { fixes += raw }
            override fun permissionMissing() { missing++ }
            override fun sourceFailed(e: Exception) = Unit
            override fun availability(available: Boolean) = Unit
        }
        val main = Looper.getMainLooper()
        val source = PlatformSource(app, Handler(main))
        val params = LocParams(Accuracy.HIGH, 10_000, 5_000, 30_000, visible = true)
        // Visible, the request needs only the foreground grant, so the position arrives as one
        // fix.
        source.start(params, main, sink)
        DutyHost.position(24.7, 46.7)
        DutyHost.idle()
        assertEquals(1, fixes.size)
        // Hidden, the request needs the background grant, which the courier took back.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Restarting hidden reports the missing permission once.
        source.start(params.copy(visible = false), main, sink)
        assertEquals(1, missing)
        // Ten seconds on, a new position still gives no fix, so the earlier request is no longer
        // delivering.
        DutyHost.advance(10_000)
        DutyHost.position(24.701, 46.701)
        DutyHost.idle()
        assertEquals(1, fixes.size)
    }

    @Test
    @Config(shadows = [RefusingConnectivityShadow::class])
    fun networkWatcherSeesAgainOnceItsCallbackRegisters() {
        val watcher = NetworkWatcher(app, Handler(Looper.getMainLooper())) { _, _ -> }
        // While registration is refused, the watcher knows of no network type.
        RefusingConnectivityShadow.refuse = true
        watcher.start()
        assertNull(watcher.type())
        RefusingConnectivityShadow.refuse = false
        // Starting again registers the callback and picks up the network that is already up.
        watcher.start()
        assertTrue(watcher.validated)
        // The shadow's default network is reported as wifi.
        assertEquals("wifi", watcher.type())
        assertNotNull(watcher.usableNetwork())
        watcher.stop()
    }

    /** A ConnectivityManager that refuses callback registrations while [refuse] is set. */
    @Implements(ConnectivityManager::class)
    class RefusingConnectivityShadow : ShadowConnectivityManager() {
        @Implementation
        override fun registerDefaultNetworkCallback(cb: ConnectivityManager.NetworkCallback, handler: Handler) {
            // Throws in place of registering, as a platform that refuses the registration would.
            if (refuse) throw SecurityException("refused")
            super.registerDefaultNetworkCallback(cb, handler)
        }

        companion object {
            /**
             * Shared by every instance and kept between tests in the same run; this test sets it
             * back to false before its end.
             */
            var refuse = false
        }
    }

    private fun boot(action: String) {
        // Sent straight to the boot receiver, then idled so it has run.
        app.sendBroadcast(Intent(app, DutyBootReceiver::class.java).setAction(action))
        DutyHost.idle()
    }

    private companion object {
        const val URL = "https://localhost:1"
        const val APIKEY = "anon-key"
        const val KEY = "duty-key-1"
    }
}

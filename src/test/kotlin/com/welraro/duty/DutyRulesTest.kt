package com.welraro.duty

import android.app.NotificationManager
import android.content.Intent
import com.welraro.duty.expo.CourierDutyModule
import com.welraro.duty.host.DutyHost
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

@RunWith(RobolectricTestRunner::class)
class DutyRulesTest {
    private val app get() = DutyHost.app

    @Before
    fun setUp() {
        DutyHost.ready()
        // The store remembers the last flag it wrote across tests; start from "not on duty".
        DutyStore.markOnDutyFlag(app, null)
    }

    @After
    fun tearDown() {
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
        assertNotNull(SessionConfig.fromMap(config))
        for (k in listOf("url", "apikey", "key", "dutyId", "seq")) {
            assertNull("without $k", SessionConfig.fromMap(config - k))
            if (k != "seq") assertNull("blank $k", SessionConfig.fromMap(config + (k to " ")))
        }
    }

    @Test
    fun sessionSurvivesStoreRoundTripAndBlockedMark() {
        val cfg = SessionConfig.fromMap(config)!!
        assertEquals(SessionConfig(URL, APIKEY, KEY, "duty-1", 3, true, 7, Language.EN,
            ServerCfg(tickOrderS = 20, keepAppWarm = false)), cfg)
        // The service gets the session as the JSON text of toJson.
        DutyStore.saveSession(app, SessionConfig.fromJson(JSONObject(cfg.toJson().toString()))!!)
        assertEquals(cfg, DutyStore.loadSession(app))
        DutyStore.markBlocked(app, BlockReason.LOCATION_OFF)
        assertEquals(cfg, DutyStore.loadSession(app))
        assertEquals(BlockReason.LOCATION_OFF, DutyStore.blocked(app))
    }

    @Test
    fun everyStartReplyReachesThePageUnchanged() {
        val module = CourierDutyModule()
        for (reply in StartReply.entries) {
            val replies = DutyHost.Replies()
            answer(replies, reply.toJs())
            assertEquals(reply.name, reply.toJs(), module.startAnswer(replies.next()))
        }
    }

    @Test
    fun resumedDutyShowsRestoringUntilFirstOkReply() {
        val cfg = SessionConfig(URL, APIKEY, KEY, "duty-1", 1, carrying = true, orderNumber = 7)
        val start = DutyMachine.reduce(DutyState.Off, DutyEvent.Start(cfg, Origin.BOOT), 1_000)
        val first = start.effects.filterIsInstance<DutyEffect.EnsureForeground>().single().view
        assertEquals(NotificationView.Kind.RESTORING, first.kind)

        val sync = start.effects.filterIsInstance<DutyEffect.StartSync>().single().request
        val reply = SyncReply(duty = null, available = true, carrying = true, orderNumber = 7,
            applied = false, fixId = null, serverMs = null, cfg = null)
        val done = DutyMachine.reduce(start.state,
            DutyEvent.SyncDone(SyncOutcome.Ok(reply), "duty-1", sync.no), 2_000)
        val after = done.effects.filterIsInstance<DutyEffect.UpdateNotification>().single().view
        assertEquals(NotificationView.Kind.ORDER, after.kind)
        assertEquals(7L, after.orderNumber)
        assertTrue(DutyText.ongoing(after).text.contains("7"))

        val fromApp = DutyMachine.reduce(DutyState.Off, DutyEvent.Start(cfg, Origin.APP), 1_000)
        assertEquals(NotificationView.Kind.ORDER,
            fromApp.effects.filterIsInstance<DutyEffect.EnsureForeground>().single().view.kind)
    }

    @Test
    fun lockedBootRemindsOnlyWhenOnDutyAndBootClearsIt() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = Alert.LOCKED_BOOT.notificationId
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertNull(nm.getNotification(id))

        DutyStore.saveSession(app, SessionConfig(URL, APIKEY, KEY, "duty-1", 1))
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        assertNotNull(nm.getNotification(id))

        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull(nm.getNotification(id))
    }

    private fun boot(action: String) {
        app.sendBroadcast(Intent(app, DutyBootReceiver::class.java).setAction(action))
        DutyHost.idle()
    }

    private companion object {
        const val URL = "https://localhost:1"
        const val APIKEY = "anon-key"
        const val KEY = "duty-key-1"
    }
}

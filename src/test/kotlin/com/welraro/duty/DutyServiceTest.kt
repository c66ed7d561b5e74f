package com.welraro.duty

import android.os.Bundle
import com.welraro.duty.host.DutyHost
import com.welraro.duty.stub.SyncServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DutyServiceTest {
    private val server = SyncServer(APIKEY)
    private val app get() = DutyHost.app

    @Before
    fun setUp() {
        server.trust()
        server.register(KEY)
        DutyHost.ready()
    }

    @After
    fun tearDown() {
        DutyHost.shutdown()
        server.close()
    }

    private fun session(seq: Long = 1) = SessionConfig(server.url, APIKEY, KEY, "duty-1", seq)

    /** Starts the duty the way CourierDutyModule.start does. */
    private fun start(): DutyHost.Replies {
        val replies = DutyHost.Replies()
        ServiceStarter.start(app, Origin.APP, Bundle().apply {
            putString(ServiceStarter.EXTRA_SESSION, session().toJson().toString())
            putParcelable(ServiceStarter.EXTRA_REPLY, replies)
        })
        DutyHost.runStarted()
        return replies
    }

    @Test
    fun startGoesForegroundAnswersPersistsAndPublishesOn() {
        val replies = start()
        assertEquals(true, replies.next().getBoolean("ok"))
        val service = DutyService.instance!!
        assertEquals(DutyNotifications.ONGOING_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("duty-1", DutyStore.loadSession(app)?.dutyId)
        assertEquals("on", DutyHost.status()?.getString("state"))
    }

    @Test
    fun positionsSyncAndServerStateShows() {
        server.setCarrying(KEY, true)
        server.setOrder(KEY, 42)
        start()
        DutyHost.await { DutyHost.status()?.takeIf { it.optBoolean("lastSyncOk") } }
        DutyHost.position(24.7, 46.7)
        DutyHost.advance(5_000)
        DutyHost.position(24.701, 46.701)
        DutyHost.advance(15_000)
        val status = DutyHost.await {
            DutyHost.status()?.takeIf { it.optBoolean("lastSyncOk") && it.optLong("orderNumber") == 42L && it.optInt("queued") == 0 && server.fixes(KEY).isNotEmpty() }
        }
        assertTrue(status.getBoolean("carrying"))
        assertEquals(24.701, server.fixes(KEY).first().getDouble("lat"), 1e-6)
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(DutyNotifications.ONGOING_ID)
        assertTrue(shown.extras.getString(android.app.Notification.EXTRA_TEXT).orEmpty().contains("42"))
    }

    private companion object {
        const val APIKEY = "anon-key"
        const val KEY = "duty-key-1"
    }
}

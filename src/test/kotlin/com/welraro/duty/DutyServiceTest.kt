/*
 * Tests the duty service under Robolectric through the shared fixture. The first test checks the
 * start's reply, the foreground notification, the stored session and the published status. The
 * second test has the stub server report carrying and order 42, feeds two GPS positions while
 * advancing the clock, and waits until the server's answer shows in the status and notification.
 */
package com.welraro.duty

import com.welraro.duty.host.DutyFixture
import com.welraro.duty.host.DutyHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DutyServiceTest : DutyFixture() {

    @Test
    fun startGoesForegroundAnswersPersistsAndPublishesOn() {
        val replies = DutyHost.Replies()
        val service = start(replies)
        assertEquals(true, replies.next().getBoolean("ok"))
        assertEquals(DutyNotifications.ONGOING_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("duty-1", DutyStore.loadSession(app)?.dutyId)
        assertEquals("on", DutyHost.status()?.getString("state"))
    }

    @Test
    fun positionsSyncAndServerStateShows() {
        // Set before the start, so every OK answer carries carrying and order 42.
        server.setCarrying(KEY, true)
        server.setOrder(KEY, 42)
        start()
        // Waits for the first good sync before positions arrive.
        firstSync()
        DutyHost.position(24.7, 46.7)
        DutyHost.advance(5_000)
        DutyHost.position(24.701, 46.701)
        DutyHost.advance(15_000)
        // Polls with a 15-second default timeout until a good sync, order 42, an empty queue and
        // at least one stored fix all hold.
        val status = DutyHost.await {
            DutyHost.status()?.takeIf { it.optBoolean("lastSyncOk") && it.optLong("orderNumber") == 42L && it.optInt("queued") == 0 && server.fixes(KEY).isNotEmpty() }
        }
        assertTrue(status.getBoolean("carrying"))
        assertEquals(24.701, server.fixes(KEY).first().getDouble("lat"), 1e-6)
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(DutyNotifications.ONGOING_ID)
        // The ongoing notification's text must show the server's order number.
        assertTrue(shown.extras.getString(android.app.Notification.EXTRA_TEXT).orEmpty().contains("42"))
    }
}

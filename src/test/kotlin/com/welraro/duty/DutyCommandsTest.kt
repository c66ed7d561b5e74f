/*
 * Sends commands to the duty service through DutyCommandReceiver in the same way the module does:
 * update patches, report requests and stops, each as a broadcast with JSON text or a reply object
 * in its extras. Results are checked in the store, the status blob, the fake server from
 * DutyFixture and the service itself. A reply comes back through a DutyHost.Replies object placed
 * in the intent and is read with next(). Every send is followed by DutyHost.idle so the receiver
 * and the work it posts run before anything is asserted; time-driven steps such as the 15 s tick
 * or the 60 s wait are stepped with DutyHost.advance.
 */
package com.welraro.duty

import android.app.NotificationManager
import com.welraro.duty.host.DutyFixture
import com.welraro.duty.host.DutyHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DutyCommandsTest : DutyFixture() {

    /** Sends an update the way CourierDutyModule.update does. */
    private fun update(patch: UpdatePatch) {
        // The patch travels as the JSON text of toJson, not as an object.
        DutyCommandReceiver.send(app, DutyCommandReceiver.ACTION_UPDATE) {
            putExtra(DutyCommandReceiver.EXTRA_PATCH, patch.toJson().toString())
        }
        // Without idling, the broadcast would not have reached the receiver before the caller's
        // assertions.
        DutyHost.idle()
    }

    /** Asks for a report the way CourierDutyModule.reportNow does; the answer. */
    private fun reportNow(request: ReportRequest): DutyHost.Replies {
        // The same Replies object goes into the intent and is returned, so the caller can wait on
        // the answer.
        val replies = DutyHost.Replies()
        DutyCommandReceiver.send(app, DutyCommandReceiver.ACTION_REPORT_NOW) {
            putExtra(DutyCommandReceiver.EXTRA_REQUEST, request.toJson().toString())
            putExtra(DutyCommandReceiver.EXTRA_REPLY, replies)
        }
        DutyHost.idle()
        return replies
    }

    /**
     * A patch that changes carrying, the order number and the language at once.
     */
    private val patch = UpdatePatch(carrying = true, setsOrderNumber = true, orderNumber = 7, language = Language.EN)

    /**
     * Looks the alert up by its notification id; null means it is not showing.
     */
    private fun alertShown(alert: Alert) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(alert.notificationId)

    @Test
    fun updateReachesLiveServicePersistsAndSyncsAtOnce() {
        start()
        firstSync()
        // The server agrees with the courier, so the reply to the next sync keeps what was set.
        server.setCarrying(KEY, true)
        server.setOrder(KEY, 7)
        update(patch)
        // The patch is stored at once, before any sync has run.
        val stored = DutyStore.loadSession(app)!!
        assertTrue(stored.carrying)
        assertEquals(7L, stored.orderNumber)
        assertEquals(Language.EN, stored.lang)
        // Carrying changed: the sync goes out at the end of the 4 s rate gap, not at the 15 s tick.
        DutyHost.advance(4_000)
        // Waits for two beats, the first sync and the one the change brought forward, and takes
        // the second.
        val beat = DutyHost.await { server.beats(KEY).takeIf { it.size == 2 }?.last() }
        // The language goes to the server as its wire value.
        assertEquals("en", beat.getString("lang"))
        // The status shows the patch only after the server's reply has been applied.
        assertTrue(DutyHost.await { DutyHost.status()?.takeIf { it.optLong("orderNumber") == 7L } }.getBoolean("carrying"))
    }

    @Test
    fun updateWithoutServicePatchesStoredDuty() {
        // Only a stored session and no running service.
        DutyStore.saveSession(app, session())
        update(patch)
        // No service is started to apply the patch.
        assertNull(DutyService.instance)
        val stored = DutyStore.loadSession(app)!!
        assertTrue(stored.carrying)
        assertEquals(7L, stored.orderNumber)
        assertEquals(Language.EN, stored.lang)
        // The status blob is rewritten from the patched session.
        val status = DutyHost.status()!!
        assertEquals("duty-1", status.getString("dutyId"))
        assertTrue(status.getBoolean("carrying"))
        assertEquals(7L, status.getLong("orderNumber"))
    }

    @Test
    fun reportNowAnswersFreshFixOnceSynced() {
        start()
        firstSync()
        DutyHost.position(24.7, 46.7)
        DutyHost.idle()
        // Accepts a fix up to 30 s old and waits at most 10 s.
        val replies = reportNow(ReportRequest(id = 1, maxAgeMs = 30_000, timeoutMs = 10_000))
        // A report fix shortens the rate gap to 1 s.
        DutyHost.advance(1_000)
        val answer = replies.next()
        assertTrue(answer.toString(), answer.getBoolean("ok"))
        assertEquals(24.7, answer.getJSONObject("fix").getDouble("lat"), 1e-6)
        assertTrue(answer.getBoolean("applied"))
        // The fix also reached the server.
        assertEquals(24.7, server.fixes(KEY).last().getDouble("lat"), 1e-6)
    }

    @Test
    fun reportNowWithoutServiceAnswersNotRunning() {
        // With no service running, the receiver itself answers not_running.
        val answer = reportNow(ReportRequest(id = 1, maxAgeMs = 30_000, timeoutMs = 10_000)).next()
        assertFalse(answer.getBoolean("ok"))
        assertEquals("not_running", answer.getString("error"))
    }

    @Test
    fun stopAnswersLogsEndPublishesOffAndStopsService() {
        val service = start()
        firstSync()
        val replies = DutyHost.Replies()
        DutyCommandReceiver.send(app, DutyCommandReceiver.ACTION_STOP) {
            // The reason travels as its wire string.
            putExtra(DutyCommandReceiver.EXTRA_REASON, LocalStop.SIGN_OUT.wire)
            putExtra(DutyCommandReceiver.EXTRA_REPLY, replies)
        }
        DutyHost.idle()
        // The reply comes only after the service has handled the stop.
        assertTrue(replies.next().getBoolean("ok"))
        val ended = DutyStore.endedSince(app, 0).last()
        assertEquals(EndReason.SIGN_OUT, ended.reason)
        assertEquals("duty-1", ended.dutyId)
        assertEquals("off", DutyHost.status()?.getString("state"))
        // The stored session is cleared, so nothing resumes the duty later.
        assertNull(DutyStore.loadSession(app))
        // The service stopped itself, and alive shows its own view of that.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(service.alive)
    }

    @Test
    fun serverStopEndsDutyWithEndedLineAndAlert() {
        start()
        firstSync()
        // The server ends the duty; the service learns of it only at its next sync.
        server.end(KEY, "off_duty")
        // The next sync is the 15 s tick.
        DutyHost.advance(15_000)
        val ended = DutyHost.await { DutyStore.endedSince(app, 0).lastOrNull() }
        assertEquals(EndReason.OFF_DUTY, ended.reason)
        assertEquals("duty-1", ended.dutyId)
        assertNotNull(alertShown(Alert.STOPPED))
        assertEquals("off", DutyHost.status()?.getString("state"))
        assertNull(DutyStore.loadSession(app))
    }

    @Test
    fun replacedByNewKeyWaitsSixtySecondsThenEnds() {
        // Set before start, so the very first sync is told the key was replaced.
        server.end(KEY, "replaced_by_new_key")
        start()
        DutyHost.await { DutyHost.status()?.takeIf { it.getString("state") == "awaiting_key" } }
        // At 59 s the duty still waits for a key and nothing has ended.
        DutyHost.advance(59_000)
        assertEquals("awaiting_key", DutyHost.status()?.getString("state"))
        assertTrue(DutyStore.endedSince(app, 0).isEmpty())
        // After 61 s in all the 60 s wait has run out, so the duty ends with the OPEN_APP alert.
        DutyHost.advance(2_000)
        val ended = DutyStore.endedSince(app, 0).last()
        assertEquals(EndReason.REPLACED_BY_NEW_KEY, ended.reason)
        assertNotNull(alertShown(Alert.OPEN_APP))
        assertEquals("off", DutyHost.status()?.getString("state"))
    }
}

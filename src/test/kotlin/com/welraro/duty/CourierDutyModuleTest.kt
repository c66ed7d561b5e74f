/*
 * Drives the Expo module the way the JS side does, then checks the maps, lists and events it hands
 * back. setUp gives the module the test app as its context and a listener that records every
 * emitted event in a shared queue, then builds and creates the definition. Sync functions go
 * through def.call, and async ones through def.callAsync with an Answer promise. A start the
 * module asks for waits in Robolectric's started-service queue until DutyHost.runStarted runs it,
 * so flows that start the service read their answer only after that. Work the module posts to its
 * "duty-module" HandlerThread runs only when idleModule idles that looper.
 */
package com.welraro.duty

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Intent
import android.os.HandlerThread
import android.os.SystemClock
import android.provider.Settings
import com.welraro.duty.expo.CourierDutyModule
import com.welraro.duty.host.DutyFixture
import com.welraro.duty.host.DutyHost
import com.welraro.duty.probe.DeviceProbe
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

/**
 * Results of def.call come back untyped and are cast to generic maps and lists, hence the
 * unchecked casts.
 */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class CourierDutyModuleTest : DutyFixture() {
    /**
     * Both are set in setUp before each test, so every test gets a new module and definition.
     */
    private lateinit var module: CourierDutyModule
    private lateinit var def: ModuleDefinitionData
    /**
     * Each emitted event in arrival order as a name and body pair, where the body may be null; the
     * queue is concurrent because the listener and the test's reads need not run on the same
     * thread.
     */
    private val events = ConcurrentLinkedQueue<Pair<String, Map<String, Any?>?>>()

    @Before
    fun setUp() {
        // Created as Expo creates it.
        module = CourierDutyModule()
        // The context has to be in place before definition() runs, since the definition is built
        // from this appContext.
        module.appContext.reactContext = app
        module.appContext.eventListener = { name, body -> events += name to body }
        // The definition is built first and create runs its creation hook; no function may be
        // called before that.
        def = module.definition()
        def.create()
    }

    @After
    fun tearDown() {
        // Runs the module's teardown hook so each test ends with no module state left behind.
        def.destroy()
    }

    /** What a JS promise settled with; a rejection fails the test. */
    private class Answer : Promise {
        /**
         * A null code means the promise resolved; otherwise code holds the rejection code and
         * message joined by a space.
         */
        private class Settled(val value: Any?, val code: String?)

        /**
         * A blocking queue, because the promise may settle on a thread other than the test's.
         */
        private val got = LinkedBlockingQueue<Settled>()

        override fun resolve(value: Any?) {
            got += Settled(value, null)
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
            got += Settled(null, "$code $message")
        }

        /** The settled value, running [meanwhile] on every poll. */
        fun next(meanwhile: () -> Unit = {}): Any? {
            // DutyHost.await keeps polling until the queue yields a value, and meanwhile runs
            // before each poll so a test can feed input, such as a position, that the pending call
            // waits for.
            val settled = DutyHost.await { meanwhile(); got.poll() }
            // A rejection fails here, and the message shows the rejection's code text.
            assertNull("rejected", settled.code)
            return settled.value
        }
    }

    /**
     * Returns at once with the promise still pending; read it with next().
     */
    private fun async(name: String, vararg args: Any?): Answer =
        Answer().also { def.callAsync(name, *args, promise = it) }

    private fun status() = def.call("status") as Map<String, Any?>

    /**
     * Numbers are Doubles because JS numbers reach the module as doubles; these five keys are the
     * ones DutyRulesTest shows a config cannot do without.
     */
    private fun config(): Map<String, Any?> =
        mapOf("url" to server.url, "apikey" to APIKEY, "key" to KEY, "dutyId" to "duty-1", "seq" to 1.0)

    /** JS starts the duty; the system runs the service it asked for; the answer. */
    private fun startDuty(): Any? {
        // The order matters: the answer cannot settle until the service the module asked for has
        // been run by runStarted.
        val answer = async("start", config())
        DutyHost.runStarted()
        return answer.next()
    }

    /**
     * A created, started and resumed activity, for functions that need a current activity.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs what is due on the module's worker thread. */
    private fun idleModule() {
        // Finds the module's worker by its thread name among all live threads and idles its
        // looper; runCatching skips a looper that cannot be idled, so this never throws.
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
            .filter { it.name == "duty-module" && it.isAlive }
            .forEach { runCatching { shadowOf(it.looper).idle() } }
    }

    /**
     * Waits for the first event recorded under this name, not the latest, and turns a null body
     * into an empty map.
     */
    private fun event(name: String): Map<String, Any?> =
        DutyHost.await { events.firstOrNull { it.first == name }?.let { it.second ?: emptyMap() } }

    /**
     * Counts the update broadcasts the app has sent so far, which shows whether a patch went out.
     */
    private fun updatesSent() = shadowOf(app).broadcastIntents.count { it.action == DutyCommandReceiver.ACTION_UPDATE }

    @Test
    fun deviceIdIsStable() {
        val id = def.call("deviceId") as String
        assertTrue(id.isNotBlank())
        // A second call must give the same id.
        assertEquals(id, def.call("deviceId"))
    }

    @Test
    fun statusIsOffBeforeDutyThenReadsStoredStatus() {
        // Nothing is stored yet, so the status reads off.
        assertEquals("off", status()["state"])
        val stored = StatusView(StatusState.ON, dutyId = "duty-1", seq = 3, carrying = true, orderNumber = 5)
        // Writes the blob as the service would, with 2 as the queued count; numbers come back as
        // Doubles, so seq 3 reads 3.0.
        DutyStore.writeStatus(app, stored.toJson(SystemClock.elapsedRealtime(), System.currentTimeMillis(), 2, null))
        val status = status()
        assertEquals("on", status["state"])
        assertEquals("duty-1", status["dutyId"])
        assertEquals(3.0, status["seq"])
        assertEquals(true, status["carrying"])
        assertEquals(5.0, status["orderNumber"])
        assertEquals(2.0, status["queued"])
    }

    @Test
    fun endedSinceReadsLinesAfterCountNegativeAsZero() {
        // Lines get numbers 1 and 2 in the order they are appended.
        DutyStore.appendEnded(app, EndReason.STOPPED, "duty-1", 1_000)
        DutyStore.appendEnded(app, EndReason.OFF_DUTY, "duty-2", 2_000)
        val after1 = def.call("endedSince", 1.0) as List<Map<String, Any?>>
        assertEquals(listOf(2), after1.map { it["n"] })
        assertEquals("off_duty", after1[0]["reason"])
        assertEquals("duty-2", after1[0]["dutyId"])
        // A negative count is read as 0, so both lines come back in order.
        val all = def.call("endedSince", -3.0) as List<Map<String, Any?>>
        assertEquals(listOf("stopped", "off_duty"), all.map { it["reason"] })
    }

    @Test
    fun checkResolvesDeviceReport() {
        val report = async("check").next() as Map<String, Any?>
        // Only the keys are compared, so the test holds whatever the probe reads on this device.
        assertEquals(DeviceProbe.check(app).keys, report.keys)
    }

    @Test
    fun startRunsDutyAndRefusesInvalidConfig() {
        // A config without key resolves with an error map instead of rejecting, and no service
        // start is queued.
        assertEquals(mapOf("ok" to false, "error" to "invalid_config"), async("start", config() - "key").next())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(mapOf("ok" to true), startDuty())
        // A successful start also stores the session under its dutyId.
        assertEquals("duty-1", DutyStore.loadSession(app)?.dutyId)
    }

    @Test
    fun resumeRestartsStoredDuty() {
        // A stored session is what resume restarts; runStarted returning a service shows a start
        // was asked for.
        DutyStore.saveSession(app, SessionConfig(server.url, APIKEY, KEY, "duty-1", 1))
        val answer = async("resume")
        assertNotNull(DutyHost.runStarted())
        assertEquals(mapOf("ok" to true), answer.next())
    }

    @Test
    fun updateReachesRunningDutyAndEmptyPatchSendsNothing() {
        startDuty()
        firstSync()
        // Numbers are passed as doubles, as JS sends them.
        def.call("update", mapOf("carrying" to true, "orderNumber" to 5.0))
        DutyHost.idle()
        // The patch goes out as a broadcast, so the status changes only after the service handles
        // it.
        val status = DutyHost.await { status().takeIf { it["orderNumber"] == 5.0 } }
        assertEquals(true, status["carrying"])
        // Exactly one update broadcast was sent for the patch.
        assertEquals(1, updatesSent())
        // An empty patch returns without broadcasting, so the count stays at 1.
        def.call("update", emptyMap<String, Any?>())
        assertEquals(1, updatesSent())
    }

    @Test
    fun stopEndsDutyAndUnknownReasonStopsAsUnavailable() {
        startDuty()
        firstSync()
        // An unknown reason string does not reject; the stop goes ahead as LocalStop.UNAVAILABLE.
        val answer = async("stop", "no_such_reason")
        DutyHost.idle()
        assertNull(answer.next())
        // The ended line carries the end reason UNAVAILABLE maps to.
        assertEquals(LocalStop.UNAVAILABLE.endReason, DutyStore.endedSince(app, 0).last().reason)
        assertEquals("off", status()["state"])
    }

    @Test
    fun currentFixLocatesWithPermissionAndIsNullWithout() {
        // With both location permissions denied, currentFix resolves null instead of rejecting.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertNull(async("currentFix", mapOf("timeoutMs" to 5_000.0)).next())
        DutyHost.grantLocation()
        val answer = async("currentFix", mapOf("maxAgeMs" to 30_000.0, "timeoutMs" to 5_000.0))
        // The position may have to come after the request is made.
        val fix = answer.next { DutyHost.position(24.7, 46.7) } as Map<String, Any?>
        // Coordinates are compared within 1e-6 because they pass through doubles.
        assertEquals(24.7, fix["lat"] as Double, 1e-6)
        assertEquals(46.7, fix["lng"] as Double, 1e-6)
    }

    @Test
    fun reportNowReportsWhileOnDutyAndNotRunningOtherwise() {
        val request = mapOf("maxAgeMs" to 30_000.0, "timeoutMs" to 10_000.0)
        // Before any duty, reportNow resolves with not_running instead of rejecting.
        val off = async("reportNow", request)
        DutyHost.idle()
        assertEquals(mapOf("ok" to false, "error" to "not_running"), off.next())
        startDuty()
        firstSync()
        // The position is delivered before the request, so the report can use it as a recent fix.
        DutyHost.position(24.7, 46.7)
        DutyHost.idle()
        val answer = async("reportNow", request)
        DutyHost.idle()
        // A report fix shortens the rate gap to 1 s.
        DutyHost.advance(1_000)
        // The answer settles once the sync that carries the fix has gone out and been answered,
        // which the 1 s step allows.
        val report = answer.next() as Map<String, Any?>
        assertEquals(true, report["ok"])
        assertEquals(24.7, (report["fix"] as Map<String, Any?>)["lat"] as Double, 1e-6)
        assertEquals(true, report["applied"])
    }

    @Test
    fun resolveLocationSettingsIsUnavailableWithoutActivityOrPlayServices() {
        // Without an activity the answer is "unavailable".
        assertEquals("unavailable", async("resolveLocationSettings").next())
        module.appContext.currentActivity = activity()
        // With an activity it is still "unavailable", as the test name says, when Play services
        // are missing.
        assertEquals("unavailable", async("resolveLocationSettings").next())
    }

    @Test
    fun phoneStepsListMakerPagesAndOpenPhoneStepOpensFirstPage() {
        // The brand chooses which maker's steps are listed; neither entry here opens a page.
        ShadowBuild.setBrand("samsung")
        val steps = listOf(
            mapOf("id" to "samsung_never_sleeping", "opens" to false),
            mapOf("id" to "recents_lock", "opens" to false),
        )
        assertEquals(steps, def.call("phoneSteps"))
        module.appContext.currentActivity = activity()
        // An unknown step id resolves -1 and opens nothing.
        assertEquals(-1, async("openPhoneStep", "no_such_step").next())
        // A known step resolves 0, the index of the first page it opened.
        assertEquals(0, async("openPhoneStep", "samsung_never_sleeping").next())
        // The activity started belongs to the maker's own settings package.
        assertEquals("com.samsung.android.lool", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun recentExitsListsDutyProcessExits() {
        // The duty process is named as the app's package plus ":duty".
        val duty = "${app.packageName}:duty"
        // Records one exit of that process with pid 4321 and the low-memory reason.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(duty, 4321, ApplicationExitInfo.REASON_LOW_MEMORY, 0)
        val exits = def.call("recentExits") as List<Map<String, Any?>>
        assertEquals(listOf(duty), exits.map { it["process"] })
        // The reason is reported by the name of its constant.
        assertEquals("LOW_MEMORY", exits[0]["name"])
    }

    @Test
    fun canDrawOverlaysFollowsSetting() {
        // The answer follows the overlay setting as read at each call.
        assertEquals(false, def.call("canDrawOverlays"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, def.call("canDrawOverlays"))
    }

    @Test
    fun openOverlaySettingsStartsOverlayPage() {
        module.appContext.currentActivity = activity()
        // Resolves null once the settings page has been started.
        assertNull(async("openOverlaySettings").next())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        // The page is opened for this app's own package.
        assertEquals("package:${app.packageName}", started.dataString)
    }

    @Test
    fun debugLogHasWhatModuleWrote() {
        // Only the start request is made; the service is never run, yet the module's debug line is
        // already in the log.
        async("start", config())
        assertTrue((def.call("debugLog") as String).contains("start_not_visible: APP"))
    }

    @Test
    fun statusBroadcastArrivesThrottledAsOnStatus() {
        // The first send at create (nothing stored yet) starts the 1 s gap.
        idleModule()
        // Writes an ON status, then sends the status broadcast the module listens for.
        val stored = StatusView(StatusState.ON, dutyId = "duty-1", seq = 1)
        DutyStore.writeStatus(app, stored.toJson(SystemClock.elapsedRealtime(), System.currentTimeMillis(), 0, null))
        app.sendBroadcast(Intent("com.welraro.duty.STATUS").setPackage(app.packageName))
        DutyHost.idle()
        idleModule()
        // The broadcast came within 1 s of the send at create, so no event is emitted yet.
        assertTrue(events.none { it.first == CourierDutyModule.EVENT_STATUS })
        // Advancing by the minimum gap lets the held status go out as an event.
        DutyHost.advance(CourierDutyModule.STATUS_EVENT_MIN_GAP_MS)
        val status = event(CourierDutyModule.EVENT_STATUS)
        assertEquals("on", status["state"])
        assertEquals("duty-1", status["dutyId"])
    }

    @Test
    fun onEndedReplaysEndedLinesWhenListenerAttaches() {
        // The ended line exists before anyone listens.
        DutyStore.appendEnded(app, EndReason.OFF_DUTY, "duty-1", 1_000)
        // Attaching a listener replays the stored ended lines as events.
        def.startObserving(CourierDutyModule.EVENT_ENDED)
        val ended = event(CourierDutyModule.EVENT_ENDED)
        assertEquals("off_duty", ended["reason"])
        assertEquals("duty-1", ended["dutyId"])
    }
}

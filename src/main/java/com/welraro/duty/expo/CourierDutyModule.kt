/*
 * Bridges JS calls to a background duty service: starts, resumes, updates and stops go out as
 * intents, while reads come straight from the stored status and logs. Calls that await the service
 * hand it a ResultReceiver built by replyTo. The service's JSON reply is mapped by startAnswer or
 * reportAnswer, and each such promise is wrapped in a timed Once so it still settles when no reply
 * comes. Status broadcasts land on one worker thread, where sendStatusThrottled coalesces them
 * into onStatus events and sendNewEnds emits new ended lines. Those lines are emitted only while a
 * JS listener observes onEnded, with a replay cursor kept in SharedPreferences.
 */
package com.welraro.duty.expo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.os.ResultReceiver
import android.os.SystemClock

import com.welraro.duty.AppVisibility
import com.welraro.duty.DutyCommandReceiver
import com.welraro.duty.DutyLog
import com.welraro.duty.DutyStore
import com.welraro.duty.DutyText
import com.welraro.duty.Fix
import com.welraro.duty.LocalStop
import com.welraro.duty.Origin
import com.welraro.duty.RawFix
import com.welraro.duty.ReportError
import com.welraro.duty.ReportRequest
import com.welraro.duty.ServiceStarter
import com.welraro.duty.SessionConfig
import com.welraro.duty.StartReply
import com.welraro.duty.StartResult
import com.welraro.duty.StatusView
import com.welraro.duty.UpdatePatch
import com.welraro.duty.longOrNull
import com.welraro.duty.optBoolOrNull
import com.welraro.duty.optDoubleOrNull
import com.welraro.duty.optLongOrNull
import com.welraro.duty.optObjectOrNull
import com.welraro.duty.optStringOrNull
import com.welraro.duty.location.FixFilter
import com.welraro.duty.location.Judgement
import com.welraro.duty.location.LocationSettingsResolver
import com.welraro.duty.location.OneShotLocator
import com.welraro.duty.location.Perm
import com.welraro.duty.probe.DeviceProbe
import com.welraro.duty.probe.ExitReasons
import com.welraro.duty.probe.RomInfo
import com.welraro.duty.ui.OemSettings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.json.JSONObject

/**
 * The duty as an Expo module: it starts, updates and stops the service through
 * intents, answers reads from the stored status, and forwards status broadcasts
 * and ended lines to JS as events.
 *
 * Threads: status broadcasts and service replies arrive on [handler], a
 * dedicated worker thread; work that needs an Activity runs on the main thread.
 */
class CourierDutyModule : Module() {

    /** Worker thread for status broadcasts and service replies. */
    private val workerLazy = lazy { HandlerThread("duty-module").apply { start() } }
    /**
     * Creating the handler forces workerLazy, so the worker thread starts only on first use;
     * onDestroy checks workerLazy.isInitialized so an unused worker is never created just to be
     * quit.
     */
    private val handler by lazy { Handler(workerLazy.value.looper) }

    /** Posts work that needs the main thread. */
    private val main = Handler(Looper.getMainLooper())

    /** The application context; throws [NoContextException] once React is gone. */
    private val appCtx: Context
        get() = appContext.reactContext?.applicationContext ?: throw NoContextException()

    /**
     * The same resolver instance must receive both resolve() and the later onActivityResult, so it
     * is held for the module's lifetime.
     */
    private val resolver = LocationSettingsResolver()
    /**
     * Built on the first currentFix call only; onDestroy cancels its pending requests only when it
     * exists.
     */
    private val locatorLazy = lazy { OneShotLocator(appCtx, handler) }
    /**
     * getAndIncrement hands out report ids 1, 2, 3 and so on, distinct across concurrent reportNow
     * calls.
     */
    private val nextReportId = AtomicLong(1)

    // --- state ---
    @Volatile private var receiverContext: Context? = null
    /**
     * Written by observeEnded on the caller's thread and read by sendNewEnds on the worker, hence
     * volatile.
     */
    @Volatile private var observingEnded = false
    /**
     * These three throttle fields are touched only on the worker thread, by sendStatusThrottled,
     * sendQueuedStatus and emitStatus, so they need no locking.
     */
    private var statusEverSent = false
    private var statusEventQueued = false
    private var lastStatusEventAt = 0L

    /** Length of the ended log at the last successful read; -1 forces a read. */
    private var endedLengthRead = -1L

    /**
     * Registered with handler as scheduler, so onReceive runs on the worker thread with the
     * throttle state above.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = guarded("module_status") {
            onStatusBroadcast()
        }
    }

    /**
     * Sync Functions run on the JS call and return at once; AsyncFunctions settle their promise
     * later, from the worker or main thread.
     */
    override fun definition() = ModuleDefinition {
        Name("CourierDuty")
        Events(EVENT_STATUS, EVENT_ENDED)

        // OnCreate registers the status receiver; OnDestroy unregisters it and stops the worker,
        // so no events are sent after teardown.
        OnCreate { onCreate() }
        OnDestroy { onDestroy() }
        // Settings dialogs opened by resolver report back through this hook.
        OnActivityResult { _, payload -> onActivityResult(payload) }

        // Called when the first listener attaches and when the last one detaches.
        OnStartObserving(EVENT_ENDED) { observeEnded(true) }
        // Listeners of onStatus are not tracked; only onEnded emission depends on observation.
        OnStopObserving(EVENT_ENDED) { observeEnded(false) }

        // --- reads ---
        Function("deviceId") { deviceId() }
        Function("status") { status() }
        // A negative count from JS is raised to 0 before it reaches DutyStore.
        Function("endedSince") { n: Int -> endedSince(n) }

        // --- writes ---
        AsyncFunction("check") { promise: Promise -> check(promise) }
        // The config arrives as a JS object map and is validated by SessionConfig.fromMap inside
        // start.
        AsyncFunction("start") { config: Map<String, Any?>, promise: Promise -> start(config, promise) }
        AsyncFunction("resume") { promise: Promise -> resume(promise) }
        // Fire-and-forget: no promise, and nothing is returned from the service.
        Function("update") { patch: Map<String, Any?> -> update(patch) }
        AsyncFunction("stop") { reason: String, promise: Promise -> stop(reason, promise) }
        AsyncFunction("currentFix") { options: Map<String, Any?>, promise: Promise -> currentFix(options, promise) }
        AsyncFunction("reportNow") { options: Map<String, Any?>, promise: Promise -> reportNow(options, promise) }

        // --- platform ---
        AsyncFunction("resolveLocationSettings") { promise: Promise -> resolveLocationSettings(promise) }
        // Settings entry points listed for the phone, opened one by one through openPhoneStep by
        // id.
        Function("phoneSteps") { phoneSteps() }
        AsyncFunction("openPhoneStep") { id: String, promise: Promise -> openPhoneStep(id, promise) }
        Function("recentExits") { recentExits() }
        Function("canDrawOverlays") { canDrawOverlays() }
        AsyncFunction("openOverlaySettings") { promise: Promise -> openOverlaySettings(promise) }
        Function("debugLog") { debugLog() }
    }

    /**
     * Without a React context the module stays inert: no log init, no receiver, no initial status.
     * RomInfo gets its own daemon thread so the probe blocks neither main nor the worker.
     */
    private fun onCreate() = guarded("module_create") {
        val app = appContext.reactContext?.applicationContext ?: return@guarded
        DutyLog.init(app)
        RomInfo.load(ONE_OFF_THREAD)
        registerStatusReceiver(app)

        // Send the stored status once at start.
        handler.post { guarded("module_status") { onStatusBroadcast() } }
    }

    /**
     * guarded swallows every throwable, so the also block always runs. quitSafely drops delayed
     * messages still queued, such as a pending trailing status send.
     */
    private fun onDestroy() = guarded("module_destroy") {
        val app = receiverContext
        if (app != null) unregisterStatusReceiver(app)
        if (locatorLazy.isInitialized()) locatorLazy.value.cancelAll()
    }.also {
        // Quit the worker even when the cleanup above failed.
        if (workerLazy.isInitialized()) workerLazy.value.quitSafely()
    }

    /**
     * The receiver is registered on the application context, so it outlives any Activity and is
     * removed only in onDestroy.
     */
    private fun registerStatusReceiver(app: Context) {
        val filter = IntentFilter("com.welraro.duty.STATUS")
        // On API 33 and above the receiver is registered not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(statusReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(statusReceiver, filter, null, handler)
        }
        // Set only after registration succeeded, so onDestroy unregisters only a registered
        // receiver.
        receiverContext = app
    }

    /**
     * Cleared first so a second teardown does not try again. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered; that case is logged, not
     * rethrown.
     */
    private fun unregisterStatusReceiver(app: Context) {
        receiverContext = null
        try {
            app.unregisterReceiver(statusReceiver)
        } catch (e: IllegalArgumentException) {
            DutyLog.w("module_unregister", e.javaClass.simpleName)
        }
    }

    private fun onActivityResult(payload: OnActivityResultPayload) {
        // Only the location settings dialog's request code is handled here.
        if (payload.requestCode != LocationSettingsResolver.REQUEST_CODE) return
        // Passing null means a failure in the resolver is only logged; the pending promise is
        // settled by the resolver's own callback.
        onMain(null) { resolver.onActivityResult(payload.requestCode, payload.resultCode) }
    }

    // --- reads ---

    private fun deviceId(): String = DutyStore.deviceId(appCtx)

    /**
     * Throws NoContextException through appCtx when React is gone, which the sync Function
     * surfaces to JS.
     */
    private fun status(): Map<String, Any?> = status(appCtx)

    private fun status(c: Context): Map<String, Any?> =
        statusView(c, DutyStore.readStatus(c))

    /**
     * The view is computed against elapsedRealtime, so relative fields depend on when it is read.
     * A serviceStartedAt of 12345.0 is handed on as 12345L; a missing or non-Double value skips
     * the call.
     */
    private fun statusView(c: Context, json: JSONObject?): Map<String, Any?> {
        val map = StatusView.jsFromJson(json, SystemClock.elapsedRealtime())
        // Pass the service start stamp from the view on to AppVisibility.
        (map["serviceStartedAt"] as? Double)?.toLong()?.let { AppVisibility.onServiceStarted(c, it) }
        return map
    }

    /**
     * Each ended line is converted with its own toJs; DutyStore decides which lines count as since
     * n.
     */
    private fun endedSince(n: Int): List<Map<String, Any?>> =
        DutyStore.endedSince(appCtx, n.coerceAtLeast(0)).map { it.toJs() }

    // --- platform ---

    private fun phoneSteps(): List<Map<String, Any?>> = OemSettings.phoneSteps(appCtx)

    /**
     * Each platform read resolves appCtx and so throws when React is gone.
     */
    private fun recentExits(): List<Map<String, Any?>> = ExitReasons.recentExits(appCtx)

    private fun canDrawOverlays(): Boolean = DeviceProbe.canDrawOverlays(appCtx)

    private fun debugLog(): String = DutyLog.read(appCtx)

    // --- calls ---

    private fun check(promise: Promise) {
        // No timeout is passed: the probe runs synchronously on the calling thread and settles
        // immediately.
        val once = Once(promise, handler)
        guard(once) {
            once.resolve(DeviceProbe.check(appCtx))
        }
    }

    /**
     * Every path settles through once: INVALID_CONFIG without launching, a refusal from launch,
     * the service's reply through startAnswer, or TIMEOUT after 15 s.
     */
    private fun start(config: Map<String, Any?>, promise: Promise) {
        val once = Once(promise, handler, START_TIMEOUT_MS) {
            StartReply.TIMEOUT.toJs()
        }
        guard(once) {
            val app = appCtx
            val session = SessionConfig.fromMap(config)
            // An invalid config never reaches the service, and the language is not saved.
            if (session == null) {
                once.resolve(StartReply.INVALID_CONFIG.toJs())
                return@guard
            }
            // The language is stored before the launch so the service can read it when it starts.
            DutyText.saveLanguage(app, session.lang)

            val extras = Bundle().apply {
                putString("com.welraro.duty.session", session.toJson().toString())
                // The service resolves the promise through this receiver; startAnswer maps its
                // JSON.
                putParcelable("com.welraro.duty.reply", replyTo(once) { startAnswer(it) })
            }
            launch(app, Origin.APP, extras, once)
        }
    }

    /** Starts the service in resume mode, without a config. */
    private fun resume(promise: Promise) {
        // Same reply and timeout handling as start, but no session extra and no language change.
        val once = Once(promise, handler, START_TIMEOUT_MS) {
            StartReply.TIMEOUT.toJs()
        }
        guard(once) {
            val extras = Bundle().apply {
                putBoolean("com.welraro.duty.resume", true)
                putParcelable("com.welraro.duty.reply", replyTo(once) { startAnswer(it) })
            }
            launch(appCtx, Origin.RESUME, extras, once)
        }
    }

    /**
     * Attempts the launch and settles at once when Android refused it, instead
     * of leaving the promise to its timeout.
     */
    private fun launch(app: Context, origin: Origin, extras: Bundle, once: Once) {
        // Log starts requested while the main screen is not visible.
        if (!AppVisibility.visibleInMain) DutyLog.w("start_not_visible", origin.name)
        // A blocked start is answered right away.
        if (ServiceStarter.start(app, origin, extras) == StartResult.BLOCKED) {
            // The service never ran, so no reply will come and waiting for the timeout would only
            // delay the answer.
            once.resolve(refusedStart(app).toJs())
        }
    }

    /** Why a start was refused: the foreground-start rule, or a missing location permission. */
    private fun refusedStart(app: Context): StartReply =
        if (Perm.hasLocation(app, false)) StartReply.FGS_NOT_ALLOWED
        else StartReply.PERMISSION

    /**
     * An ok of true gives OK. Otherwise the error string picks the matching non-OK reply; a
     * missing, unknown or unreadable answer gives TIMEOUT. OK is excluded from matching, so an
     * error equal to OK's wire string never reads as success.
     */
    internal fun startAnswer(json: JSONObject?): Map<String, Any?> =
        if (json?.optBoolOrNull("ok") == true) StartReply.OK.toJs()
        else (StartReply.entries.firstOrNull {
            // json is null when resultJson could not parse the bundle.
            it != StartReply.OK && it.wire == json?.optStringOrNull("error")
        } ?: StartReply.TIMEOUT).toJs()

    /**
     * Runs on the JS call without a promise; a throwable from appCtx or the patch parser
     * propagates to the caller.
     */
    private fun update(patch: Map<String, Any?>) {
        val app = appCtx
        val update = UpdatePatch.fromMap(patch)
        update.language?.let { DutyText.saveLanguage(app, it) }
        // A patch equal to the empty UpdatePatch() sends no intent, though a language in it has
        // already been saved above.
        if (update == UpdatePatch()) return
        DutyCommandReceiver.send(app, "com.welraro.duty.UPDATE") {
            putExtra("com.welraro.duty.patch", update.toJson().toString())
        }
    }

    /**
     * An unknown reason string is sent as LocalStop.UNAVAILABLE instead of failing the call.
     */
    private fun stop(reason: String, promise: Promise) {
        val once = Once(promise, handler, STOP_TIMEOUT_MS)
        guard(once) {
            val parsed = LocalStop.fromWire(reason) ?: LocalStop.UNAVAILABLE
            DutyCommandReceiver.send(appCtx, "com.welraro.duty.STOP") {
                putExtra("com.welraro.duty.reason", parsed.wire)
                // The service's reply resolves the promise with null.
                putExtra("com.welraro.duty.reply", replyTo(once) { null })
            }
        }
    }

    // --- location ---

    /**
     * A recent fix: the one in the stored status when it is young enough and
     * no fresh fix was asked for, otherwise one from [OneShotLocator]. Either
     * way it has to pass [FixFilter].
     */
    private fun currentFix(options: Map<String, Any?>, promise: Promise) {
        // A missing or negative maxAgeMs becomes 0, so only a fix of age 0 qualifies from the
        // stored status.
        val maxAgeMs = options.longOrNull("maxAgeMs")?.coerceAtLeast(0) ?: 0L
        // Clamped to 1 s through 60 s: a missing value gives 1000, and 90000 gives 60000.
        val timeoutMs = (options.longOrNull("timeoutMs") ?: 0L)
                .coerceIn(OneShotLocator.MIN_TIMEOUT_MS, 60_000L)
        // Only a real boolean true counts; strings or numbers leave fresh false.
        val fresh = options["fresh"] as? Boolean ?: false

        // The promise waits the locator's timeout plus REPORT_GRACE_MS, so with timeoutMs 5000 it
        // settles on its own after 7000 ms.
        val once = Once(promise, handler, REPORT_GRACE_MS + timeoutMs)
        guard(once) {
            // A fresh request skips the stored status and always asks the locator.
            if (!fresh) youngStatusFix(appCtx, maxAgeMs)?.let {
                once.resolve(it.toJs(SystemClock.elapsedRealtime()))
                return@guard
            }

            // A null fix, or one FixFilter rejects, resolves the promise with null rather than
            // rejecting it.
            locatorLazy.value.get(maxAgeMs, timeoutMs, fresh) { fix ->
                guard(once) { once.resolve(fix?.let(::checked)?.toJs(SystemClock.elapsedRealtime())) }
            }
        }
    }

    /** The last fix in the stored status, if it is young enough and accepted. */
    private fun youngStatusFix(c: Context, maxAgeMs: Long): Fix? {
        // Four checks in order: a parsable lastFix, an elapsed stamp not ahead of now, an age
        // within maxAgeMs, and a wall stamp within maxAgeMs plus CLOCK_SLACK_MS.
        val saved = DutyStore.readStatus(c)?.optObjectOrNull("lastFix") ?: return null
        val fix = Fix.fromJson(saved) ?: return null
        val now = SystemClock.elapsedRealtime()
        // A fix stamped later than now on the elapsed clock predates a reboot.
        if (fix.elapsedMs > now || fix.ageMs(now) > maxAgeMs) return null
        // Without a wall-clock stamp the age cannot be confirmed.
        val at = saved.optLongOrNull("at") ?: return null
        // With maxAgeMs 30000 the wall stamp may be at most 35 s old, so 34 s passes and 36 s
        // returns null.
        if (System.currentTimeMillis() - at > maxAgeMs + CLOCK_SLACK_MS) return null
        // The stored fix passes the same filter as a located one.
        return checked(asRaw(fix))
    }

    /** [raw] as a [Fix] when [FixFilter] accepts it, else null. */
    private fun checked(raw: RawFix): Fix? =
        (FixFilter.judge(raw, null, SystemClock.elapsedRealtime())
                as? Judgement.Accept)?.fix

    // The service makes the report and answers through a [ResultReceiver].
    private fun reportNow(options: Map<String, Any?>, promise: Promise) {
        // Without a reply in time the call settles as a network error.
        val request = ReportRequest.fromMap(nextReportId.getAndIncrement(), options)
        // Timeout is the request's own timeout plus 2 s grace; with no request it is the grace
        // alone. The fallback value is NETWORK.
        val once = Once(promise, handler, (request?.timeoutMs ?: 0L) + REPORT_GRACE_MS) {
            reportError(ReportError.NETWORK)
        }
        guard(once) {
            // A request that ReportRequest.fromMap could not build is answered NO_FIX at once,
            // without contacting the service.
            if (request == null) {
                once.resolve(reportError(ReportError.NO_FIX))
                return@guard
            }
            // The request JSON carries the id from nextReportId.
            DutyCommandReceiver.send(appCtx, "com.welraro.duty.REPORT_NOW") {
                putExtra("com.welraro.duty.request", request.toJson().toString())
                putExtra("com.welraro.duty.reply", replyTo(once) { reportAnswer(it) })
            }
        }
    }

    /**
     * Success needs both ok true and a fix with lat and lng. An ok answer whose fix lacks either
     * one falls through to the error branch.
     */
    internal fun reportAnswer(json: JSONObject?): Map<String, Any?> {
        val fix = json?.optObjectOrNull("fix")?.let(::fixToJs)
        return if (json?.optBoolOrNull("ok") == true && fix != null) {
            mapOf(
                "ok" to true,
                "fix" to fix,
                "applied" to (json.optBoolOrNull("applied") ?: false),
            )
        } else {
            val wire = json?.optStringOrNull("error")
            // An error string that matches no ReportError gives NETWORK.
            reportError(ReportError.entries.firstOrNull { it.wire == wire } ?: ReportError.NETWORK)
        }
    }

    /**
     * Missing lat or lng drops the whole fix. Other fields get defaults: ageMs 0.0, provider
     * "other", mock false.
     */
    private fun fixToJs(fix: JSONObject): Map<String, Any?>? {
        val lat = fix.optDoubleOrNull("lat") ?: return null
        val lng = fix.optDoubleOrNull("lng") ?: return null
        return mapOf(
            "lat" to lat,
            "lng" to lng,
            // Stays null when the fix carries no accuracy.
            "accuracy" to fix.optDoubleOrNull("accuracy"),
            "ageMs" to (fix.optDoubleOrNull("ageMs") ?: 0.0),
            "provider" to (fix.optStringOrNull("provider") ?: "other"),
            "mock" to (fix.optBoolOrNull("mock") ?: false),
        )
    }

    /**
     * Every failed report has this two-key shape, matching the ok and error keys of a success.
     */
    private fun reportError(error: ReportError): Map<String, Any?> =
        mapOf("ok" to false, "error" to error.wire)

    // --- prompts ---

    private fun resolveLocationSettings(promise: Promise) {
        // No timeout: the promise waits for the resolver callback, which may come via
        // onActivityResult after the user answers a dialog.
        val once = Once(promise, handler)
        guard(once) {
            val activity = appContext.currentActivity
            if (activity == null) {
                // No activity to show the dialog from.
                once.resolve(LocationSettingsResolver.Result.UNAVAILABLE.wire)
                return@guard
            }
            // The resolver's callback settles the promise with its result's wire string.
            resolver.resolve(activity) { once.resolve(it.wire) }
        }
    }

    /**
     * Resolves -1 for an unknown step id or when no Activity is in front; otherwise it resolves
     * whatever openFirst returns.
     */
    private fun openPhoneStep(id: String, promise: Promise) {
        val once = Once(promise, handler)
        guard(once) {
            val step = OemSettings.StepId.fromWire(id)
            val activity = appContext.currentActivity
            if (step == null || activity == null) {
                // -1 is the answer for both an unknown id and a missing Activity, so JS cannot
                // tell the two apart.
                once.resolve(-1)
                return@guard
            }
            // Opening settings runs on the main thread.
            onMain(once) { once.resolve(OemSettings.openFirst(activity, step)) }
        }
    }

    /**
     * Resolves null both when settings open and when there is no Activity, so JS cannot tell the
     * two apart.
     */
    private fun openOverlaySettings(promise: Promise) {
        val once = Once(promise, handler)
        guard(once) {
            val activity = appContext.currentActivity
            if (activity == null) {
                once.resolve(null)
                return@guard
            }
            onMain(once) {
                OemSettings.openOverlaySettings(activity)
                once.resolve(null)
            }
        }
    }

    // --- events ---

    private fun onStatusBroadcast() {
        // Status events are throttled; new ended lines are sent as they appear.
        sendStatusThrottled()
        // Runs on the worker, so it shares the ended state with observeEnded's posted replay.
        sendNewEnds()
    }

    /**
     * Coalesces bursts into at most one [EVENT_STATUS] per
     * [STATUS_EVENT_MIN_GAP_MS], with a delayed trailing send that carries
     * the latest state.
     */
    private fun sendStatusThrottled() {
        // The trailing send reads the store when it runs, so it reflects every broadcast that
        // arrived while it was queued.
        if (statusEventQueued) return // the trailing send already carries the latest state
        // For example, last event at 10000 and a broadcast at 10300 gives wait 700, so one send is
        // queued for 11000.
        val wait = STATUS_EVENT_MIN_GAP_MS - (SystemClock.elapsedRealtime() - lastStatusEventAt)
        // statusEverSent lets the first event go out at once even when elapsedRealtime is still
        // under 1000 after boot, where wait against the initial 0 would be positive.
        if (!statusEverSent || wait <= 0) {
            emitStatus()
        } else {
            statusEventQueued = true
            // Posted to handler, so the trailing send runs on the worker like the rest of the
            // throttle.
            handler.postDelayed(sendQueuedStatus, wait)
        }
    }

    /**
     * The flag is cleared before emitting, so a failing emit still lets the next broadcast
     * schedule a send.
     */
    private val sendQueuedStatus = Runnable {
        statusEventQueued = false
        guarded("module_status") { emitStatus() }
    }

    /**
     * The stamp is taken before any early return, so a missing context or status still counts as a
     * send for the throttle.
     */
    private fun emitStatus() {
        statusEverSent = true
        lastStatusEventAt = SystemClock.elapsedRealtime()
        val app = appContext.reactContext?.applicationContext ?: return
        val json = DutyStore.readStatus(app) ?: return
        sendEvent(EVENT_STATUS, statusView(app, json))
    }

    /**
     * Only the attach path replays; detaching just stops sendNewEnds from emitting.
     */
    private fun observeEnded(on: Boolean) {
        observingEnded = on
        if (on) {
            // Replay whatever finished while no one was looking — on the worker,
            // so a large log cannot stall the call that attached the listener.
            handler.post {
                guarded("module_ended") {
                    // Reset on the worker, together with the read, so a concurrent sendNewEnds
                    // cannot skip the replay by seeing an unchanged length.
                    endedLengthRead = -1    // a new listener: read the log again
                    sendNewEnds()
                }
            }
        }
    }

    private fun sendNewEnds() {
        if (!observingEnded) return
        val app = appContext.reactContext?.applicationContext ?: return

        // Skip the read when the log length has not changed.
        val length = DutyStore.endedLength(app)
        // An unchanged length skips the store read entirely; -1 never equals a real length, so a
        // reset always reads.
        if (length == endedLengthRead) return

        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val read = DutyStore.readEnded(app, prefs.getInt(K_ENDED_CURSOR, 0))
            ?: return // an unreadable log leaves both the length and the cursor as they were

        // Stored even when nothing new was read, so the next broadcast with the same length skips
        // the read.
        endedLengthRead = length
        if (read.isEmpty()) return

        // Events are sent before the cursor is saved; if saving fails, those lines are sent again
        // on a later read.
        for (line in read) sendEvent(EVENT_ENDED, line.toJs())
        // The live event just consumed these, so the replay cursor follows it:
        // without this a later observation re-emits entries the app already saw.
        prefs.edit().putInt(K_ENDED_CURSOR, read.last().n).apply()
    }

    // --- infrastructure ---

    /**
     * The service answers with JSON under the "json" key of the result
     * bundle; [answer] turns it into what the promise resolves with.
     */
    private fun replyTo(once: Once, answer: (JSONObject?) -> Any?): ResultReceiver =
        portable(object : ResultReceiver(handler) {
            // ResultReceiver(handler) delivers this callback on the worker thread. The result code
            // is ignored; only the JSON counts.
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) =
                guard(once) { once.resolve(answer(resultJson(resultData))) }
        })

    /**
     * Round-trips [receiver] through a [Parcel], so what is sent is a plain
     * [ResultReceiver] rather than this file's anonymous subclass.
     */
    private fun portable(receiver: ResultReceiver): ResultReceiver {
        // The parcelled copy forwards results to this receiver, so onReceiveResult still runs
        // here. The parcel is recycled in finally even when unparcelling throws.
        val parcel = Parcel.obtain()
        try {
            receiver.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return ResultReceiver.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /**
     * A missing bundle or key, or malformed JSON, gives null, which startAnswer reads as TIMEOUT
     * and reportAnswer as NETWORK.
     */
    private fun resultJson(data: Bundle?): JSONObject? {
        val text = data?.getString("json") ?: return null
        return try {
            JSONObject(text)
        } catch (_: JSONException) {
            DutyLog.w("module_answer", "unreadable")
            null
        }
    }

    /** Runs [body]; a throwable is logged and rejects [once]. */
    private inline fun guard(once: Once, body: () -> Unit) {
        // Catches Throwable, including NoContextException from appCtx, so a call never escapes
        // without settling its promise.
        try {
            body()
        } catch (t: Throwable) {
            DutyLog.e("module_call", t)
            once.reject(CODE_FAILED, t.javaClass.simpleName, t)
        }
    }

    /**
     * Runs [body] on the main thread, at once when already there. A throwable
     * rejects [once] as in [guard]; without a promise it is only logged.
     */
    private inline fun onMain(once: Once?, crossinline body: () -> Unit) {
        // crossinline lets body run inside the Runnable, which may execute later on another
        // thread.
        val task = Runnable {
            if (once != null) guard(once) { body() } else guarded("module_main") { body() }
        }
        // Running inline when already on main keeps the work in order with the caller instead of
        // deferring it a loop turn.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }

    /** Runs [body]; a throwable is only logged under [tag]. */
    private inline fun guarded(tag: String, body: () -> Unit) {
        // Used where no promise exists: broadcasts, lifecycle hooks and posted tasks.
        try {
            body()
        } catch (t: Throwable) {
            DutyLog.e(tag, t)
        }
    }

    /**
     * Event names must match the Events declaration and what JS subscribes to.
     */
    companion object {
        const val EVENT_STATUS = "onStatus"
        const val EVENT_ENDED = "onEnded"

        /** Minimum gap between two [EVENT_STATUS] events. */
        const val STATUS_EVENT_MIN_GAP_MS = 1_000L

        /**
         * How long calls wait for the service before settling on their own;
         * [REPORT_GRACE_MS] is added to a report's or fix's own timeout.
         */
        const val START_TIMEOUT_MS = 15_000L
        /**
         * Stop waits less than start: it only needs the service to acknowledge.
         */
        const val STOP_TIMEOUT_MS = 5_000L
        /**
         * Grace added so the service's own timeout expires before the promise's fallback fires.
         */
        const val REPORT_GRACE_MS = 2_000L

        /**
         * The replay cursor lives in its own preferences file, separate from DutyStore's data.
         */
        private const val PREFS = "courier_duty_module"
        private const val K_ENDED_CURSOR = "ended_cursor"

        /** Starts each task on its own daemon thread; used for the boot probe. */
        private val ONE_OFF_THREAD = Executor { Thread(it, "duty-rom").apply { isDaemon = true }.start() }

        /** Tolerance between a stored fix's wall stamp and the current wall clock. */
        private const val CLOCK_SLACK_MS = 5_000L

        /** Error code of a rejected call. */
        private const val CODE_FAILED = "ERR_DUTY"

        /**
         * Rebuilds a RawFix from a stored Fix so it can pass through FixFilter again; the provider
         * goes back to its wire string.
         */
        private fun asRaw(fix: Fix): RawFix = RawFix(
            lat = fix.lat,
            lng = fix.lng,
            accuracyM = fix.accuracyM,
            speedMps = fix.speedMps,
            speedAccuracyMps = fix.speedAccuracyMps,
            bearingDeg = fix.bearingDeg,
            altitudeM = fix.altitudeM,
            elapsedNanos = fix.elapsedNanos,
            wallMs = fix.wallMs,
            provider = fix.provider.wire,
            mock = fix.mock,
        )
    }

    /**
     * Thrown by [appCtx] once the React context is gone; a call then rejects
     * its promise with it.
     */
    private class NoContextException : CodedException(
        "ERR_DUTY_NO_CONTEXT",
        "The React context is gone",
        null,
    )
}

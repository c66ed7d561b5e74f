/*
 * The foreground duty service in the `:duty` process: the shell around DutyMachine. Android
 * inputs (the start intent, receivers, timers, sensors, the location source, sync results) become
 * DutyEvents; each event is reduced on the duty thread, and every effect of the step is carried
 * out by the existing components. An event raised while a step's effects run is queued and
 * handled after it. HTTP runs on a worker thread and comes back as SyncDone.
 */
package com.welraro.duty

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ResultReceiver
import android.os.SystemClock
import com.welraro.duty.location.FixSink
import com.welraro.duty.location.LocationSource
import com.welraro.duty.location.OneShotLocator
import com.welraro.duty.net.BeatSnapshot
import com.welraro.duty.net.DiagState
import com.welraro.duty.net.FixInfo
import com.welraro.duty.net.FixQueue
import com.welraro.duty.net.NetworkWatcher
import com.welraro.duty.net.SyncBody
import com.welraro.duty.net.SyncClient
import com.welraro.duty.probe.DeviceProbe
import com.welraro.duty.probe.ExitReasons
import com.welraro.duty.probe.RomInfo
import com.welraro.duty.ui.BubbleController
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs one duty: owns the [DutyState] on its duty thread and performs the [DutyEffect]s that
 * [DutyMachine.reduce] returns.
 */
class DutyService : Service() {

    /** False once the service stops or is destroyed; such an instance takes no events. */
    @Volatile var alive = false
        /**
         * Only the service writes this: true in onCreate, false in stop and onDestroy. onDuty
         * reads it, so a block posted to an instance that is no longer alive is refused and
         * returns false.
         */
        private set

    /** elapsedRealtime of the last event processed on the duty thread. */
    @Volatile var lastBeatElapsed = 0L
        /**
         * Set by step just before each reduce, so it follows the newest event taken up on the duty
         * thread. It is volatile because other threads read it.
         */
        private set

    /**
     * Replaced only in step, with the reduced state. command also reads it off the duty thread, to
     * refuse Update and ReportNow while there is no run.
     */
    @Volatile private var state: DutyState = DutyState.Off

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    /**
     * A single daemon thread, so sync requests run one at a time in the order they were submitted;
     * shutdownNow in onDestroy interrupts it.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "duty-sync").apply { isDaemon = true }
    }

    // Owned by the duty thread.
    private lateinit var queue: FixQueue
    private lateinit var watcher: NetworkWatcher
    private lateinit var power: PowerGuard
    private lateinit var keepWarm: KeepWarmBinding
    private lateinit var source: LocationSource
    private lateinit var oneShot: OneShotLocator
    /**
     * The result of the first queue.open. Once a run exists, seed turns RESET into a QUEUE_RESET
     * trouble.
     */
    private var opened = FixQueue.Opened.OK
    /**
     * The last seen value of queue.ramOnly. noteStorage raises an event only when this changes,
     * and seed reports it if it starts out true.
     */
    private var ramOnly = false
    private var boot = 0
    private var diag = DiagState()
    private var lastDnsMs: Long? = null
    /**
     * Set once by seed and never cleared, so the sensors are seeded on the first step that leaves
     * a run in place, and only then for this instance.
     */
    private var seeded = false
    /**
     * True after startForeground succeeded. It chooses between promote and a plain notify, and
     * tells stop whether stopForeground is needed.
     */
    private var foreground = false
    private var ongoing: NotificationView? = null
    private var session: SessionConfig? = null
    private var startedAtWall = 0L
    private var startedAtElapsed = 0L
    /**
     * Events raised while a step is running wait here. The outermost input call drains them in
     * arrival order, so reductions never nest.
     */
    private val pending = ArrayDeque<DutyEvent>()
    private var stepping = false

    /** Start replies under the id the Start event carries, report replies under the report id. */
    private val startReplies = ConcurrentHashMap<Long, ResultReceiver>()
    private val reportReplies = ConcurrentHashMap<Long, ResultReceiver>()
    /**
     * Start reply ids come from this counter, starting at 1. The id travels in the Start event and
     * comes back in ReplyStart.
     */
    private val replyIds = AtomicLong()

    /**
     * Fixed Runnable instances, so schedule can remove the earlier posting of the same timer
     * before posting it again. Report deadlines use a new Runnable each time, so they are not
     * replaced.
     */
    private val tickTimer = Runnable { tick() }
    private val keyWaitTimer = Runnable { input(DutyEvent.KeyWait) }

    /**
     * Runs on the duty handler it is registered with in initOnDutyThread. A provider or mode
     * change re-reads the location state, and guarded logs any failure.
     */
    private val providersReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) =
            guarded("providers", ProvidersCheck(this@DutyService))
    }

    /**
     * Location callbacks arrive on the duty thread's looper, which is handed over with
     * RequestLocation, and become events. A source failure is only logged.
     */
    private val sink = object : FixSink {
        override fun fix(raw: RawFix) = input(DutyEvent.FixArrived(raw))
        override fun permissionMissing() = input(DutyEvent.PermissionMissing)
        override fun sourceFailed(e: Exception) = DutyLog.e("loc_source_failed", e)
        override fun availability(available: Boolean) = input(DutyEvent.FixAvailability(available))
    }

    override fun onCreate() {
        super.onCreate()
        // Comes first so the log and the crash handler are in place for everything after it.
        prepareProcess(this)
        startedAtWall = System.currentTimeMillis()
        startedAtElapsed = SystemClock.elapsedRealtime()
        lastBeatElapsed = startedAtElapsed
        thread = HandlerThread("duty thread").apply { start() }
        handler = Handler(thread.looper)
        alive = true
        instance = this
        // Every component is built inside this posted block on the duty thread. Events posted
        // later queue behind it, so they find the components already built.
        handler.post { initOnDutyThread() }
    }

    private fun initOnDutyThread() {
        // The boot count tags the queue and goes into each sync snapshot, where it is left out
        // when it is not positive.
        boot = ExitReasons.bootCount(this)
        queue = FixQueue(this, boot)
        opened = queue.open()
        ramOnly = queue.ramOnly
        // The watcher calls back on the duty handler with the usable and validated flags, which
        // become a Network event.
        watcher = NetworkWatcher(this, handler) { usable, validated ->
            input(DutyEvent.Network(usable, validated))
        }
        watcher.start()
        power = PowerGuard(this, handler, InputForwarder(this))
        keepWarm = KeepWarmBinding(this)
        source = LocationSource.create(this, handler)
        oneShot = OneShotLocator(this, handler)
        // Both PROVIDERS_CHANGED and MODE_CHANGED lead to checkProviders.
        registerSystemReceiver(
            providersReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
                addAction(LocationManager.MODE_CHANGED_ACTION)
            },
            handler,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is the system's sticky restart.
        val origin = if (intent == null) Origin.STICKY
        else Origin.fromName(intent.getStringExtra(ServiceStarter.EXTRA_ORIGIN)) ?: Origin.APP
        val extra = intent?.getStringExtra(ServiceStarter.EXTRA_SESSION)
        val reply = intent?.let { replyExtra(it, ServiceStarter.EXTRA_REPLY) }
        onDuty {
            // A session from the intent takes precedence; otherwise the stored one is used. A
            // sticky restart, which has no intent, depends on the stored one.
            val cfg = sessionFrom(extra) ?: DutyStore.loadSession(this)
            if (cfg == null) {
                // Nothing to run: answer, keep the promise made by startForegroundService, stop.
                DutyLog.w("start_no_session", origin.name)
                reply?.let { answer(it, StartReply.INVALID_CONFIG.toJs()) }
                // Only an idle service stops here. A run in progress keeps going, and the caller
                // just receives INVALID_CONFIG.
                if (state.run == null) {
                    promote(NotificationView(NotificationView.Kind.RESTORING, null, null, DutyText.language(this)))
                    stop()
                }
                return@onDuty
            }
            // The receiver is kept under a fresh id until ReplyStart or answerPending removes it,
            // so each caller is answered once.
            val replyTo = reply?.let { r -> replyIds.incrementAndGet().also { startReplies[it] = r } }
            // A detected crash loop is marked handled straight away and reaches the machine only
            // as a flag in Start.
            val loop = ExitReasons.isCrashLoop(this, boot, System.currentTimeMillis())
            loop?.let { ExitReasons.markCrashLoopHandled(this, it) }
            // An app-origin start always counts as visible; any other origin asks AppVisibility.
            val visible = origin == Origin.APP || AppVisibility.isAppVisible(this)
            input(DutyEvent.Start(cfg, origin, replyTo, loop != null, visible))
        }
        // Asks the system to recreate the service after it is killed. The restart comes with a
        // null intent, which maps to Origin.STICKY above.
        return START_STICKY
    }

    /**
     * Malformed JSON gives null just as a missing extra does, so the caller falls back to the
     * stored session.
     */
    private fun sessionFrom(extra: String?): SessionConfig? = try {
        extra?.let { SessionConfig.fromJson(JSONObject(it)) }
    } catch (_: JSONException) {
        null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Goes through post, so an instance that is no longer alive ignores it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Maker ROMs tend to kill the process soon after its task is swiped away.
        post(DutyEvent.TaskRemoved(reviveFast = RomInfo.rom() != null))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs on the main thread whenever the configuration changes, whatever the duty state is.
        BubbleController.reclamp()
    }

    override fun onDestroy() {
        // alive goes false first, so onDuty refuses new blocks while shutdown runs.
        alive = false
        if (instance === this) instance = null
        val done = CountDownLatch(1)
        val posted = handler.post {
            try {
                shutDown()
            } finally {
                done.countDown()
            }
        }
        // Shutdown runs on the duty thread, where its components live. onDestroy waits at most
        // SHUTDOWN_WAIT_MS, which is 2000 ms, and goes on even if shutdown has not finished. If
        // post fails, nothing is awaited.
        if (posted) done.await(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS)
        // Lets messages that are already due run and drops the delayed ones.
        thread.quitSafely()
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun shutDown() {
        // Removes pending timers and any queued events first, so none of them fires during or
        // after teardown.
        handler.removeCallbacksAndMessages(null)
        // A failure inside this block skips the stops that follow it. The bubble, the pending
        // replies and the alarm below are still handled.
        guarded("shutdown") {
            source.stop()
            oneShot.cancelAll()
            watcher.stop()
            power.stop()
            keepWarm.stop()
            unregisterReceiver(providersReceiver)
            queue.close()
        }
        BubbleController.hide()
        answerPending()
        // The watchdog stays armed while a session is stored, so the duty is revived.
        if (DutyStore.loadSession(this) == null) WakeAlarm.cancel(this)
    }

    // ------------------------- callers -----------------------------------

    /** Queues [event] on the duty thread; [onDone] runs once after it was processed. */
    fun post(event: DutyEvent, onDone: (() -> Unit)? = null): Boolean = onDuty {
        // When the service is not alive, the block is refused, false is returned and onDone never
        // runs.
        input(event)
        onDone?.invoke()
    }

    /**
     * Stop, Update or ReportNow from [DutyCommandReceiver]. False when refused: an Update or a
     * report with no run to take it.
     */
    fun command(event: DutyEvent, reply: ResultReceiver?): Boolean {
        // Stop is taken even without a run, while Update and ReportNow need one.
        if (state.run == null && event !is DutyEvent.Stop) return false
        return when (event) {
            is DutyEvent.Stop -> post(event) { reply?.let { answer(it, DutyCommandReceiver.DONE) } }
            is DutyEvent.ReportNow -> onDuty {
                // The receiver is stored before the event is reduced, so a ReplyReportNow effect
                // from the same step finds it.
                reply?.let { reportReplies[event.req.id] = it }
                input(event)
            }
            else -> post(event)
        }
    }

    /** HELLO from a (re)started main process. */
    fun hello() {
        // Runs on the duty thread like every other component call.
        onDuty { keepWarm.hello() }
    }

    /** The ongoing notification was swiped away: show it again. */
    fun repost() {
        onDuty { ongoing?.let { notifyOngoing(it) } }
    }

    /** An event from a component on the duty thread. */
    internal fun input(event: DutyEvent) {
        // A call made while a step is running only appends and returns. For example, seed's
        // Network and Providers events queue up behind the current step.
        pending.addLast(event)
        if (stepping) return
        stepping = true
        try {
            while (true) step(pending.removeFirstOrNull() ?: break)
        } finally {
            stepping = false
        }
    }

    internal fun checkProviders() {
        val loc = DeviceProbe.loc(this)
        // A null location-on value counts as on, while an unknown gps or network value counts as
        // off.
        input(DutyEvent.Providers(loc.on != false, loc.gps == true, loc.net == true))
    }

    /** Background-restricted, or no longer in the foreground although promoted. */
    internal fun checkDemotion() {
        // Returns at once until the service has been promoted.
        if (!foreground) return
        val am = getSystemService(ActivityManager::class.java) ?: return
        // isBackgroundRestricted exists from API 28; on earlier versions this part is false.
        val restricted = Build.VERSION.SDK_INT >= 28 && am.isBackgroundRestricted
        @Suppress("DEPRECATION")
        val dropped = am.getRunningServices(Int.MAX_VALUE).orEmpty()
            .firstOrNull { it.service.className == DutyService::class.java.name }?.foreground == false
        // Demoted is raised when the service is background-restricted, or when the running-service
        // list shows it without foreground status. A missing entry does not count as dropped.
        if (restricted || dropped) input(DutyEvent.Demoted)
    }

    private fun tick() {
        // Each tick checks demotion, then sends fresh device problems, then TickDue. The machine
        // therefore handles the tick with the problems just read.
        guarded("demotion", DemotionCheck(this))
        input(DutyEvent.Probed(DeviceProbe.problems(this)))
        input(DutyEvent.TickDue)
    }

    /**
     * Each block runs through guarded, so a RuntimeException is logged and the duty looper keeps
     * running.
     */
    private fun onDuty(block: () -> Unit): Boolean = alive && handler.post { guarded("duty", block) }

    // ------------------------- steps -------------------------------------

    private fun step(event: DutyEvent) {
        val now = SystemClock.elapsedRealtime()
        // Recorded before reduce, so the beat moves even when an effect of this step fails.
        lastBeatElapsed = now
        val step = DutyMachine.reduce(state, event, now)
        state = step.state
        state.run?.let { session = it.session }
        // Effects run in the order reduce lists them. A failing effect is logged and the rest
        // still run.
        for (effect in step.effects) guarded(effect.javaClass.simpleName) { perform(effect) }
        // The machine drops sensor events while it has no run, so they are seeded once it has one.
        if (!seeded && state.run != null) seed()
    }

    private fun seed() {
        // Set first. The inputs below only queue up while a step is running, so none of them
        // reaches seed again.
        seeded = true
        power.start()
        // Replays the current network state, since earlier reports arrived while there was no run
        // and were dropped.
        input(DutyEvent.Network(watcher.usable, watcher.validated))
        checkProviders()
        input(DutyEvent.Probed(DeviceProbe.problems(this)))
        // These two troubles are raised only once a run exists.
        if (opened == FixQueue.Opened.RESET) input(DutyEvent.Trouble(Problem.QUEUE_RESET, true))
        if (ramOnly) input(DutyEvent.Trouble(Problem.STORAGE_FULL, true))
    }

    private fun perform(effect: DutyEffect) {
        when (effect) {
            is DutyEffect.EnsureForeground -> if (foreground) notifyOngoing(effect.view) else promote(effect.view)
            is DutyEffect.UpdateNotification -> notifyOngoing(effect.view)
            is DutyEffect.StopSelf -> stop()
            is DutyEffect.Persist -> {
                // Storing the session also marks the duty as on for exit tracking; ClearSession
                // undoes both.
                DutyStore.saveSession(this, effect.session)
                ExitReasons.markOnDuty(this, true)
            }
            is DutyEffect.ClearSession -> {
                DutyStore.clearSession(this)
                ExitReasons.markOnDuty(this, false)
            }
            is DutyEffect.Enqueue -> enqueue(effect.fix, effect.now)
            is DutyEffect.RaiseQueueSequence -> queue.raiseSequence(effect.toId)
            is DutyEffect.AckQueue -> {
                // The ack can take the queue out of RAM, so the storage flag is checked again.
                queue.ack(effect.upToId)
                noteStorage()
            }
            is DutyEffect.ClearQueue -> queue.clear()
            is DutyEffect.AppendEnded ->
                DutyStore.appendEnded(this, effect.reason, effect.dutyId, System.currentTimeMillis())
            is DutyEffect.StartSync -> startSync(effect.request)
            is DutyEffect.OneShotFix -> oneShot.get(effect.request.maxAgeMs, effect.request.timeoutMs,
                effect.request.fresh) { raw -> input(DutyEvent.ReportFix(effect.id, raw)) }
            is DutyEffect.ScheduleTick -> schedule(tickTimer, effect.at)
            is DutyEffect.ScheduleKeyWait -> schedule(keyWaitTimer, effect.at)
            is DutyEffect.ScheduleReportDeadline ->
                schedule(Runnable { input(DutyEvent.ReportDeadline(effect.id)) }, effect.at)
            is DutyEffect.ArmWatchdog -> WakeAlarm.armWatchdog(this, effect.at)
            is DutyEffect.ArmPacemaker -> WakeAlarm.armPacemaker(this, effect.at)
            is DutyEffect.CancelAlarm -> WakeAlarm.cancel(this)
            is DutyEffect.RequestLocation -> source.start(effect.params, thread.looper, sink)
            is DutyEffect.StopLocation -> source.stop()
            is DutyEffect.BindKeepWarm -> keepWarm.set(effect.on)
            is DutyEffect.HoldLongWake -> power.holdLong(effect.on)
            is DutyEffect.Bubble -> if (effect.show) BubbleController.show(this) else BubbleController.hide()
            is DutyEffect.ReplyStart ->
                effect.replyTo?.let { startReplies.remove(it) }?.let { answer(it, effect.result.toJs()) }
            is DutyEffect.ReplyReportNow -> reportReplies.remove(effect.id)
                ?.let { answer(it, effect.result.toJs(SystemClock.elapsedRealtime())) }
            is DutyEffect.PublishStatus -> StoredDuty.publish(this, effect.view, queue.count(), startedAtWall)
            is DutyEffect.Alert -> DutyNotifications.alert(this, effect.kind, DutyText.language(this, session))
            is DutyEffect.CancelAlert -> DutyNotifications.cancel(this, effect.kind)
            is DutyEffect.CancelAlerts -> DutyNotifications.cancelAlerts(this)
            is DutyEffect.Log -> DutyLog.i(effect.tag, effect.detail)
            is DutyEffect.MarkBlocked -> DutyStore.markBlocked(this, effect.reason)
        }
    }

    /** startForeground with the ongoing notification; a refusal becomes PromotionFailed. */
    private fun promote(view: NotificationView) {
        // ongoing is set before the try, so repost can show the view even when startForeground is
        // refused.
        ongoing = view
        val n = DutyNotifications.ongoing(this, view)
        try {
            // From API 29 the location foreground service type is passed.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(DutyNotifications.ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(DutyNotifications.ONGOING_ID, n)
            }
            foreground = true
        } catch (e: SecurityException) {
            DutyLog.w("promote_refused", "security")
            // A security refusal also reports whether location is on, with an unknown value
            // counting as on.
            input(DutyEvent.PromotionFailed(Cause.SECURITY, DeviceProbe.loc(this).on != false))
        } catch (e: IllegalStateException) {
            // Only the not-allowed-to-start kind of IllegalStateException becomes an event; any
            // other is rethrown to the caller's guarded.
            if (!ServiceStarter.isStartNotAllowed(e)) throw e
            DutyLog.w("promote_refused", "fgs_not_allowed")
            input(DutyEvent.PromotionFailed(Cause.NOT_ALLOWED))
        }
    }

    private fun notifyOngoing(view: NotificationView) {
        ongoing = view
        // Posting again under the same id replaces the ongoing notification.
        getSystemService(NotificationManager::class.java)
            ?.notify(DutyNotifications.ONGOING_ID, DutyNotifications.ongoing(this, view))
    }

    private fun stop() {
        // alive goes false first, so further posts are refused, and waiting replies are answered
        // before stopSelf.
        alive = false
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        answerPending()
        stopSelf()
    }

    /** Replies nobody will answer any more: a start that ended blocked, reports cut off. */
    private fun answerPending() {
        // For example, a Blocked state with reason LOCATION_OFF answers start callers with
        // permission, and any state that is not Blocked answers timeout.
        val refused = when ((state as? DutyState.Blocked)?.reason) {
            BlockReason.PERMISSION, BlockReason.LOCATION_OFF -> StartReply.PERMISSION
            BlockReason.FGS_NOT_ALLOWED, BlockReason.BG_RESTRICTED -> StartReply.FGS_NOT_ALLOWED
            null -> StartReply.TIMEOUT
        }
        // The keys are copied and each remove is checked, so a reply removed elsewhere at the same
        // moment is answered only once.
        for (id in startReplies.keys.toList()) startReplies.remove(id)?.let { answer(it, refused.toJs()) }
        // Report callers get a STOPPED error, built with 0 as the current time.
        val stopped = ReportResult.Error(ReportError.STOPPED).toJs(0)
        for (id in reportReplies.keys.toList()) reportReplies.remove(id)?.let { answer(it, stopped) }
    }

    private fun schedule(timer: Runnable, atElapsed: Long) {
        handler.removeCallbacks(timer)
        // The delay is the distance to the elapsedRealtime target, clamped at zero. For example, a
        // target 500 ms in the past runs at once.
        handler.postDelayed(timer, (atElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    }

    // ------------------------- queue -------------------------------------

    private fun enqueue(fix: Fix, now: Boolean) {
        try {
            queue.enqueue(fix, now)
        } catch (e: SQLiteDatabaseCorruptException) {
            DutyLog.e("queue_corrupt", e)
            // The queue is reopened once and the fix is tried again. A second exception goes up to
            // the effect's guarded wrapper.
            if (queue.open() == FixQueue.Opened.RESET) input(DutyEvent.Trouble(Problem.QUEUE_RESET, true))
            queue.enqueue(fix, now)
        }
        // Enqueuing can move the queue into or out of RAM.
        noteStorage()
    }

    /** Full storage shows as a problem while the queue lives in RAM. */
    private fun noteStorage() {
        // Reacts only to changes: false to true raises STORAGE_FULL, and true to false clears it.
        if (queue.ramOnly == ramOnly) return
        ramOnly = queue.ramOnly
        input(DutyEvent.Trouble(Problem.STORAGE_FULL, ramOnly))
    }

    // ------------------------- sync --------------------------------------

    /** Reads the queue and diagnostics here, sends on the worker, reports back as SyncDone. */
    private fun startSync(request: SyncRequest) {
        // The duty thread reads the queue, its count and the diagnostics here, before the handoff.
        // The worker uses these values and the request.
        val now = SystemClock.elapsedRealtime()
        val wall = System.currentTimeMillis()
        val batch = queue.batch(now)
        val queued = queue.count()
        val diagnostics = diag.select(DeviceProbe.dev(this),
            ExitReasons.exits(this, DutyStore.exitCursor(this), wall), ExitReasons.starts(this, wall))
        // Drawn once per sync and carried back in SyncDone.
        val jitter = Random.nextDouble()
        // Released on every path: on the duty thread after the request, or at once if the executor
        // rejects the task.
        power.acquireSync()
        val work = Runnable {
            val outcome = try {
                // upS counts whole seconds since onCreate; for example, 125400 ms gives 125.
                val snapshot = BeatSnapshot(
                    deviceId = DutyStore.deviceId(this),
                    app = appVersion(),
                    lang = request.session.lang,
                    sentMs = System.currentTimeMillis(),
                    upS = (now - startedAtElapsed) / 1000L,
                    boot = boot.takeIf { it > 0 },
                    mode = request.mode,
                    queued = queued,
                    nowElapsedMs = now,
                    fixes = batch.fixes,
                    fix = FixInfo(request.lastFix?.ageMs(now), request.lastFix?.accuracyM,
                        request.lastFix?.provider, request.fixAvailable),
                    power = DeviceProbe.power(this, request.policy, request.longWakeHeld),
                    loc = DeviceProbe.loc(this),
                    net = DeviceProbe.net(this, watcher, now, lastDnsMs),
                    ui = DeviceProbe.ui(this, request.visible),
                    problems = request.problems,
                    diagnostics = diagnostics,
                )
                val userAgent = SyncBody.userAgent(snapshot.app, snapshot.deviceId, Build.VERSION.SDK_INT, Build.MODEL)
                val result = SyncClient(watcher, userAgent)
                    .execute(request.session.url, request.session.apikey, SyncBody.build(request.session.key, snapshot))
                // Keeps the previous value when this request reports no DNS time. It is written on
                // the worker and read by the next startSync.
                lastDnsMs = result.dnsMs ?: lastDnsMs
                result.outcome
            } catch (t: Throwable) {
                DutyLog.e("sync_failed", t)
                // Any Throwable becomes a failure outcome, so SyncDone is still posted.
                SyncOutcome.failure(t)
            }
            handler.post {
                power.releaseSync()
                // Diagnostics count as delivered only on Ok, and the stored exit cursor then moves
                // to the acked exit time.
                if (outcome is SyncOutcome.Ok) {
                    diag = diag.acked(diagnostics)
                    if (diag.ackedExitTs > 0) DutyStore.setExitCursor(this, diag.ackedExitTs)
                }
                // Carries the newest id and size of the batch that was sent, so the machine can
                // tie the result to those fixes.
                input(DutyEvent.SyncDone(outcome, request.session.dutyId, request.no, batch.newestId,
                    batch.fixes.size, jitter))
            }
        }
        try {
            worker.execute(work)
        } catch (e: RuntimeException) {
            power.releaseSync()
            input(DutyEvent.SyncDone(SyncOutcome.failure(e), request.session.dutyId, request.no))
        }
    }

    /**
     * Uses longVersionCode from API 28 and versionCode before it; any failure gives 0.
     */
    private fun appVersion(): Long = try {
        val info = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    } catch (e: Exception) {
        0L
    }

    /**
     * Catches only RuntimeException; Errors still propagate.
     */
    private inline fun guarded(tag: String, body: () -> Unit) {
        try {
            body()
        } catch (e: RuntimeException) {
            DutyLog.e("duty_$tag", e)
        }
    }

    /** Forwards each DutyEvent it is invoked with to [DutyService.input]. */
    private class InputForwarder(private val service: DutyService) : (DutyEvent) -> Unit {
        /**
         * PowerGuard receives this to raise events into the same input queue.
         */
        override fun invoke(event: DutyEvent) = service.input(event)
    }

    /** Invoked with no arguments, it calls checkProviders on the wrapped DutyService. */
    private class ProvidersCheck(private val service: DutyService) : () -> Unit {
        /**
         * Used by the providers receiver through guarded.
         */
        override fun invoke() = service.checkProviders()
    }

    /** A no-argument function object that calls checkDemotion on the DutyService. */
    private class DemotionCheck(private val service: DutyService) : () -> Unit {
        /**
         * Used by tick through guarded.
         */
        override fun invoke() = service.checkDemotion()
    }

    companion object {
        /**
         * The longest onDestroy waits for shutDown on the duty thread.
         */
        private const val SHUTDOWN_WAIT_MS = 2_000L

        /** The live service of this process, set in onCreate and cleared in onDestroy. */
        @Volatile var instance: DutyService? = null
            /**
             * onDestroy clears it only if it still points to that same instance.
             */
            private set

        /**
         * Guarded by the companion lock in prepareProcess.
         */
        @Volatile private var prepared = false

        /** Sets up the `:duty` process once: the log, the crash journal and the ROM read. */
        fun prepareProcess(ctx: Context) {
            synchronized(this) {
                if (prepared) return
                // The flag is checked and set under the lock, so concurrent callers run the setup
                // at most once. The setup itself runs outside the lock.
                prepared = true
            }
            DutyLog.init(ctx)
            ExitReasons.installCrashHandler(ctx)
            // RomInfo gets a starter that runs its work on a daemon thread named duty-rom.
            RomInfo.load { r -> Thread(r, "duty-rom").apply { isDaemon = true }.start() }
        }
    }
}

/*
 * Computes the next duty state from the current one and a single event, and records every platform
 * action in the ordered `effects` list instead of performing it. `reduce` routes lifecycle events
 * (start, stop, report requests, promotion failures, missing permission) to dedicated branches,
 * and sends every other event to `active`, which needs a live run. Almost every branch that keeps
 * a run ends in `settle`. `settle` recomputes derived problems, turns the cadence plan into
 * location, wake-lock, sync, tick, alarm, bubble and keep-warm effects, and then publishes status.
 * All branches read the same `now`, so a timestamp taken anywhere in one pass matches every other.
 */
package com.welraro.duty

import com.welraro.duty.location.FixFilter
import com.welraro.duty.location.Judgement
import com.welraro.duty.net.Backoff
import kotlin.math.abs

/**
 * Applies one event as a pure pass: the transition, then the derived settle of
 * problems → cadence plan → platform requests (emitted only when they differ
 * from what is live) → publication. Callers execute [effects].
 */
class Reducer(private val now: Long) {

    /**
     * Effects are appended in emission order, and nothing in this class clears the list, so one
     * instance gathers the effects of every `reduce` call made on it. `begin` relies on that order
     * when it inserts its own effects at an earlier index.
     */
    val effects = ArrayList<DutyEffect>()
    private fun emit(e: DutyEffect) {
        effects.add(e)
    }

    /**
     * Start, Stop, ReportNow and PromotionFailed are handled whether or not a run exists.
     * PermissionMissing blocks only a live run. Every other event needs a run and leaves the state
     * unchanged without one.
     */
    fun reduce(s: DutyState, e: DutyEvent): DutyState {
        when (e) {
            is DutyEvent.Start -> return start(s, e)
            is DutyEvent.Stop -> return stop(s, e.reason)
            is DutyEvent.ReportNow -> return reportNow(s, e.req)
            is DutyEvent.PromotionFailed -> return block(s, blockReason(e))
            is DutyEvent.PermissionMissing -> {
                // With no run, control falls out of the `when` and reaches the early return below,
                // so PermissionMissing never reaches `active`.
                if (s.run != null) return block(s, BlockReason.PERMISSION)
            }
            else -> {}
        }
        if (e is DutyEvent.PermissionMissing) return s
        // `run` is null for Off, Ended and a Blocked state that holds no run. Those states ignore
        // all non-lifecycle events.
        val run = s.run ?: return s
        return active(s, run, e)
    }

    // ------------------------- start / stop -----------------------------

    private fun start(s: DutyState, e: DutyEvent.Start): DutyState {
        // With no run, a fresh duty begins. A strictly newer config sequence replaces the key. An
        // equal or older sequence sent from the app gets STALE_KEY. From any other origin it is
        // treated as the session already running.
        val run = s.run ?: return begin(s, e)
        // For example, with a running sequence of 5, a Start carrying 6 swaps the key, while one
        // carrying 5 from the app is answered STALE_KEY.
        if (e.cfg.seq > run.session.seq) return swapKey(s, run, e)
        if (e.origin == Origin.APP) {
            emit(DutyEffect.ReplyStart(e.replyTo, StartReply.STALE_KEY))
            return s
        }
        return sameSession(s, run, e)
    }

    /**
     * `restoring` is true for non-app origins; `visible` is taken from the event.
     * Passing null as the previous state makes `settle` always schedule the tick and publish
     * status, and it skips the notification update.
     */
    private fun begin(s: DutyState, e: DutyEvent.Start): DutyState {
        val fresh = Run.begin(e.cfg, now, restoring = e.origin != Origin.APP)
            .copy(visible = e.visible)
        val run = if (e.crashLoop) fresh.copy(problems = fresh.problems + Problem.CRASH_LOOP)
        else fresh
        // Records where `settle`'s effects begin so the start effects can be spliced in ahead of
        // them: foreground first, then the reply, then the persisted config.
        val before = effects.size
        val next = settle(null, DutyState.Running(run),
            Settle(urgentSync = true, forceWake = true, forceAlarm = true))
        // The start's own effects go ahead of everything settle emitted.
        effects.addAll(before, buildList<DutyEffect> {
            // `settle` on a Running state always returns a state with a run, so this check holds.
            // The foreground notification is built from the settled run, not the raw one.
            add(DutyEffect.EnsureForeground(DutyMachine.notificationView(checkNotNull(next.run))))
            add(DutyEffect.ReplyStart(e.replyTo, StartReply.OK))
            add(DutyEffect.Persist(e.cfg))
            // App starts (unless resuming a block) and crash loops clear the queue.
            if ((e.origin == Origin.APP && s !is DutyState.Blocked) || e.crashLoop) {
                add(DutyEffect.ClearQueue)
            }
            if (e.crashLoop) add(DutyEffect.Log("crash_loop", "queue cleared"))
        })
        return next
    }

    /**
     * The new session takes effect whatever state held the run: AwaitingKey and Blocked both
     * become Running. Setting `carryingSetAfter` to the current `syncNo` stops replies to syncs
     * already built from overwriting the new session's carrying flag. For example, at `syncNo` 12
     * only flight 13 and later can mirror it.
     */
    private fun swapKey(s: DutyState, run: Run, e: DutyEvent.Start): DutyState {
        emit(DutyEffect.ReplyStart(e.replyTo, StartReply.OK))
        emit(DutyEffect.Persist(e.cfg))
        val swapped = run.copy(
            session = e.cfg,
            carryingSetAfter = run.syncNo,
            // App starts make the duty visible; other origins keep the
            // current visibility.
            visible = if (e.origin == Origin.APP) true else run.visible,
            problems = run.problems - Problem.DEMOTED - Problem.BG_RESTRICTED
                - Problem.SERVER_AUTH,
            failures = 0,
        )
        // The previous state is passed in so that tick rescheduling and the notification compare
        // against the old run. The status is published regardless.
        return settle(s, DutyState.Running(swapped), Settle(urgentSync = true, forcePublish = true))
    }

    /**
     * A Running or AwaitingKey duty only gets the OK reply and stays untouched. Only a Blocked
     * duty with a run is turned back into Running.
     */
    private fun sameSession(s: DutyState, run: Run, e: DutyEvent.Start): DutyState {
        emit(DutyEffect.ReplyStart(e.replyTo, StartReply.OK))
        // Idempotent start from the key the duty already runs; a blocked duty
        // is resumed.
        if (s !is DutyState.Blocked) return s
        // The existing session is re-persisted, not the event's config, since the sequence is not
        // newer.
        emit(DutyEffect.Persist(run.session))
        // Unlike a key swap, SERVER_AUTH and the failure count carry over into the resumed run.
        val waking = run.copy(
            problems = run.problems - Problem.DEMOTED - Problem.BG_RESTRICTED,
        )
        return settle(s, DutyState.Running(waking), Settle(urgentSync = true, forcePublish = true))
    }

    /**
     * REPLACED ends in Ended(REPLACED); every other local reason ends in Off. The end reason
     * recorded in logs always comes from `reason.endReason`.
     */
    private fun stop(s: DutyState, reason: LocalStop): DutyState {
        val end = if (reason == LocalStop.REPLACED) DutyState.Ended(EndReason.REPLACED) else DutyState.Off
        val run = s.run
        if (run != null) return teardown(run, end, reason.endReason, null)
        // Nothing is running: clear what may be left over and stop.
        emit(DutyEffect.CancelAlarm)
        emit(DutyEffect.CancelAlerts)
        emit(DutyEffect.ClearSession)
        // Only a Blocked state had a duty worth logging. The end is appended with no duty id,
        // since no run remains to supply one.
        if (s is DutyState.Blocked) emit(DutyEffect.AppendEnded(reason.endReason, null))
        emit(DutyEffect.PublishStatus(StatusView.OFF))
        emit(DutyEffect.StopSelf)
        // Only a Blocked state moves to the end state; Off or Ended stay as they are after the
        // cleanup.
        return if (s is DutyState.Blocked) end else s
    }

    /** Stops everything platform-side, raises [alert] if any, clears the
     *  session, logs the end, answers pending reports and publishes [endState]. */
    private fun teardown(
        run: Run, endState: DutyState, reason: EndReason, alert: Alert?,
    ): DutyState {
        emit(DutyEffect.StopLocation)
        emit(DutyEffect.CancelAlarm)
        emit(DutyEffect.HoldLongWake(false))
        emit(DutyEffect.Bubble(false))
        // Keep-warm is unbound only if it was bound, mirroring `applyKeepWarm`.
        if (run.keepWarm) emit(DutyEffect.BindKeepWarm(false))
        emit(DutyEffect.CancelAlerts)
        // Any end alert is raised after the general cancel, so the cancel does not remove it.
        if (alert != null) emit(DutyEffect.Alert(alert))
        emit(DutyEffect.ClearSession)
        emit(DutyEffect.AppendEnded(reason, run.session.dutyId))
        // Every pending report is answered STOPPED. The reports are not removed because the
        // returned end state carries no run.
        answerAll(run, ReportError.STOPPED)
        emit(DutyEffect.PublishStatus(DutyMachine.statusView(endState)))
        emit(DutyEffect.StopSelf)
        return endState
    }

    /**
     * A security failure maps to PERMISSION when location is on and to LOCATION_OFF when it is
     * off. NOT_ALLOWED maps to FGS_NOT_ALLOWED.
     */
    private fun blockReason(e: DutyEvent.PromotionFailed): BlockReason = when (e.cause) {
        Cause.NOT_ALLOWED -> BlockReason.FGS_NOT_ALLOWED
        Cause.SECURITY -> if (e.locationOn) BlockReason.PERMISSION else BlockReason.LOCATION_OFF
    }

    /**
     * Builds the Blocked state from the reason alone. The run's data is used only to stop its
     * location, wake, bubble and keep-warm effects and to answer its reports.
     */
    private fun block(s: DutyState, reason: BlockReason): DutyState {
        val run = s.run
        if (run != null) {
            // Stop location; pending reports resolve as errors now rather
            // than hanging to their timeouts.
            emit(DutyEffect.StopLocation)
            emit(DutyEffect.HoldLongWake(false))
            emit(DutyEffect.Bubble(false))
            if (run.keepWarm) emit(DutyEffect.BindKeepWarm(false))
            answerAll(run, ReportError.STOPPED)
        }
        emit(DutyEffect.MarkBlocked(reason))
        emit(DutyEffect.Alert(DutyMachine.blockAlert(reason)))
        // Permission blocks get no watchdog.
        if (reason == BlockReason.PERMISSION) emit(DutyEffect.CancelAlarm)
        else emit(DutyEffect.ArmWatchdog(now + DutyMachine.BLOCKED_RECHECK_MS))
        val blocked = DutyState.Blocked(reason)
        emit(DutyEffect.PublishStatus(DutyMachine.statusView(blocked)))
        // Status is published before the service stops, so observers see the block.
        emit(DutyEffect.StopSelf)
        return blocked
    }

    // ------------------------- active branches --------------------------

    private fun active(s: DutyState, run: Run, e: DutyEvent): DutyState = when (e) {
        is DutyEvent.Start, is DutyEvent.Stop, is DutyEvent.ReportNow,
        is DutyEvent.PromotionFailed, is DutyEvent.PermissionMissing -> s // handled above

        is DutyEvent.Update -> update(s, run, e.patch)

        is DutyEvent.Visibility ->
            settle(s, withRun(s, run.copy(visible = e.visible)))

        is DutyEvent.Screen ->
            settle(s, withRun(s, run.copy(screenOn = e.on)))

        is DutyEvent.DeepIdle ->
            settle(s, withRun(s, run.copy(deepIdle = e.on)))

        is DutyEvent.Power ->
            settle(s, withRun(s, run.copy(
                power = PowerState(e.pct, e.charging, e.saveMode, e.locMode))))

        is DutyEvent.FixArrived -> fixArrived(s, run, e.raw)

        is DutyEvent.FixAvailability -> fixAvailability(s, run, e.available)

        is DutyEvent.TickDue, is DutyEvent.Wake -> tick(s, run)

        is DutyEvent.KeyWait -> keyWait(s, run)

        is DutyEvent.SyncDone -> syncDone(s, run, e)

        is DutyEvent.Network -> network(s, run, e)

        is DutyEvent.Providers -> providers(s, run, e.locationOn)

        is DutyEvent.Demoted -> demoted(s, run)

        is DutyEvent.TaskRemoved -> taskRemoved(s, run, e.reviveFast)

        is DutyEvent.ReportFix -> reportFix(s, run, e)

        is DutyEvent.ReportDeadline -> reportDeadline(s, run, e.id)

        is DutyEvent.Trouble -> settle(s, withRun(s, run.copy(
            problems = run.problems.toggled(e.problem, e.on))))

        is DutyEvent.Probed -> settle(s, withRun(s, run.copy(
            probeProblems = e.problems.intersect(Problem.PROBED))))
    }

    /**
     * For example, unavailable reports at t=1_000 and t=5_000 leave `noFixSince` at 1_000.
     * `derivedProblems` then raises NO_FIX from t=121_000 while location is on. An available
     * report clears the clock.
     */
    private fun fixAvailability(s: DutyState, run: Run, available: Boolean): DutyState =
        settle(s, withRun(s, run.copy(
            fixAvailable = available,
            // The outage clock starts on the first unavailable report and is
            // not re-stamped by later ones.
            noFixSince = if (available) null else run.noFixSince ?: now,
        )))

    /**
     * Hiding the duty feeds into the cadence mode and the bubble. With `reviveFast`, the alarm cap
     * sits 60 s ahead, and `applyAlarm` turns any later alarm into a watchdog at that cap.
     */
    private fun taskRemoved(s: DutyState, run: Run, reviveFast: Boolean): DutyState =
        settle(s, withRun(s, run.copy(
            visible = false,
            alarmCap = if (reviveFast) now + Cadence.TASK_REMOVED_WATCHDOG_MS else run.alarmCap,
        )))

    /**
     * The patch produces a new session config. Whether carrying flipped decides both the
     * `carryingSetAfter` fence and whether the sync is urgent.
     */
    private fun update(s: DutyState, run: Run, patch: UpdatePatch): DutyState {
        val newCfg = patch.applyTo(run.session)
        val carryingChanged = newCfg.carrying != run.carrying
        var next = run.copy(session = newCfg)
        // Carrying flipped: only replies to syncs built after now may change it again.
        if (carryingChanged) next = next.copy(carryingSetAfter = run.syncNo)
        // The suppression window is clamped to 0..600_000 ms. For example, a request for 900_000
        // ms suppresses the bubble for ten minutes at most.
        patch.suppressBubbleMs?.let { win ->
            next = next.copy(bubbleSuppressedUntil = now + win.coerceIn(0L, DutyMachine.MAX_SUPPRESS_MS))
        }
        // Persisting happens only when the patch actually changed the config.
        if (newCfg != run.session) emit(DutyEffect.Persist(newCfg))
        return settle(s, withRun(s, next),
            Settle(urgentSync = carryingChanged || patch.syncNow))
    }

    // ------------------------- fixes -------------------------------------

    private fun fixArrived(s: DutyState, run: Run, raw: RawFix): DutyState =
        when (val j = FixFilter.judge(raw, run.lastAccepted, now)) {
            is Judgement.Accept -> {
                // Accepted fixes are queued without a waiter. The sync is only marked due, so it
                // goes out only when the tick is within a second of due and the rate gap allows.
                emit(DutyEffect.Enqueue(j.fix, now = false))
                // `noteAccepted` also refreshes the motion sample that `settle` uses to pick the
                // moving or still cadence.
                settle(s, withRun(s, noteAccepted(run, j.fix)),
                    Settle(dueSync = true))
            }
            is Judgement.HeartbeatOnly -> // only moves the live point
                settle(s, withRun(s, run.copy(lastFix = newer(run.lastFix, j.fix))))
            is Judgement.Drop -> s
        }

    /** An accepted fix moves the live point and the motion sample, sets the
     *  mock flag from the fix and clears the no-fix clock. */
    private fun noteAccepted(run: Run, fix: Fix): Run = run.copy(
        problems = run.problems.toggled(Problem.MOCK, fix.mock),
        lastFix = newer(run.lastFix, fix),
        motion = run.motion.add(fix, stillMode = run.mode.still),
        lastAccepted = fix,
        fixAvailable = true,   // a real accepted fix is proof regardless of the source flag
        noFixSince = null,
    )

    /**
     * Keeps whichever fix has the larger `elapsedNanos`, so an out-of-order older fix never
     * replaces the live point. On a tie the candidate wins.
     */
    private fun newer(current: Fix?, candidate: Fix): Fix =
        if (current != null && candidate.elapsedNanos < current.elapsedNanos) current else candidate

    // ------------------------- tick / demand sync ------------------------

    private fun tick(s: DutyState, run: Run): DutyState {
        // lastTickAt is stamped on every tick.
        var next = run.copy(lastTickAt = now)
        // A sync stuck past its attempt budget is written off so the next
        // one can go out.
        next.inFlight?.let { flight ->
            if (now - flight.builtAt >= DutyMachine.SYNC_STUCK_MS) {
                // 90_000 ms matches the watchdog that `startSync` sets. Writing the flight off
                // counts a failure and sets `nextTickAt` to now, so the due check in `settle`
                // starts a new sync unless the gap holds it. For example, a flight built at 10_000
                // is written off by a tick at 100_000.
                emit(DutyEffect.Log("sync_stuck", "no=${flight.no}"))
                next = next.copy(
                    inFlight = null,
                    failures = next.failures + 1,
                    lastSyncOk = false,
                    nextTickAt = now)
            }
        }
        // A key wait that has run out ends on the tick.
        if (s is DutyState.AwaitingKey && now >= s.until) return keyWaitExpired(next)
        // Wake/tick forces the platform refresh too.
        return settle(s, withRun(s, next),
            Settle(dueSync = true, forceWake = true, forceAlarm = true, forceTick = true))
    }

    /**
     * Outside AwaitingKey this event does nothing. Before the deadline it only re-schedules the
     * key-wait wakeup for the same instant.
     */
    private fun keyWait(s: DutyState, run: Run): DutyState {
        if (s !is DutyState.AwaitingKey) return s
        if (now >= s.until) return keyWaitExpired(run)
        emit(DutyEffect.ScheduleKeyWait(s.until))
        return s
    }

    /**
     * A key wait that runs out ends the duty as REPLACED_BY_NEW_KEY, with a silent end alert.
     */
    private fun keyWaitExpired(run: Run): DutyState =
        teardown(run, DutyState.Ended(EndReason.REPLACED_BY_NEW_KEY),
            EndReason.REPLACED_BY_NEW_KEY,
            DutyMachine.endAlert(EndReason.REPLACED_BY_NEW_KEY, afterKeyWait = true))

    /**
     * Only a usable network can trigger a sync. For example, with `tickMs` 30_000, a last attempt
     * at 100_000 and `now` 125_000, a reconnect starts an urgent sync only if failures are above
     * zero. At 130_000 or later it always does.
     */
    private fun network(s: DutyState, run: Run, e: DutyEvent.Network): DutyState {
        // A usable network triggers a sync after failures, or when no attempt
        // went out within the last tick interval.
        val reconnectCredible =
            run.lastAttemptAt == null || now - run.lastAttemptAt >= run.tickMs
        val regained = e.usable && (run.failures > 0 || reconnectCredible)
        val next = run.copy(
            network = NetState(e.usable, e.validated),
        )
        return settle(s, withRun(s, next), Settle(urgentSync = regained))
    }

    /**
     * A repeat of the current provider state changes nothing. A real change resets the no-fix
     * clock in both directions.
     */
    private fun providers(s: DutyState, run: Run, locationOn: Boolean): DutyState {
        if (locationOn == run.locationOn) return s
        val next = run.copy(locationOn = locationOn, noFixSince = null)
        emit(if (!locationOn) DutyEffect.Alert(Alert.LOCATION_OFF)
        else DutyEffect.CancelAlert(Alert.LOCATION_OFF))
        // Provider changes sync right away; location coming back re-requests updates.
        return settle(s, withRun(s, next),
            Settle(urgentSync = true, forceRequest = locationOn))
    }

    /**
     * Only Running is demoted. The run stays inside the Blocked state, so `applySync` still
     * permits the urgent sync that reports the demotion.
     */
    private fun demoted(s: DutyState, run: Run): DutyState {
        if (s !is DutyState.Running) return s
        emit(DutyEffect.MarkBlocked(BlockReason.BG_RESTRICTED))
        emit(DutyEffect.Alert(Alert.DEMOTED))
        val next = run.copy(problems = run.problems + Problem.DEMOTED + Problem.BG_RESTRICTED)
        return settle(s, DutyState.Blocked(BlockReason.BG_RESTRICTED, next),
            Settle(urgentSync = true))
    }

    /**
     * A reply is applied only when its request number matches the current flight. Late or
     * duplicate replies change nothing but the log.
     */
    private fun syncDone(s: DutyState, run: Run, e: DutyEvent.SyncDone): DutyState {
        val flight = run.inFlight
        if (flight == null || flight.no != e.requestNo) { // stale: only the log remembers
            emit(DutyEffect.Log("sync_stale", "no=${e.requestNo}"))
            return s
        }
        // `lastSyncAt` is stamped even for old-key replies. The flight is cleared before any
        // outcome is handled.
        var next = run.copy(
            inFlight = null,
            lastSyncAt = now,
        )

        // A reply for another duty key only clears the flight; its outcome is ignored.
        val oldKey = e.dutyId != run.session.dutyId || flight.dutyId != run.session.dutyId
        if (oldKey) {
            emit(DutyEffect.Log("sync_old_key"))
            return settle(s, withRun(s, next), Settle(urgentSync = true))
        }

        // Retry does not raise the failure count. It only requeues this flight's reports and
        // pushes the tick `afterMs` out, dropping any `syncSoon` request.
        return when (val o = e.outcome) {
            is SyncOutcome.Ok -> syncOk(s, next, flight, e, o.reply)
            is SyncOutcome.Stop -> {
                // REPLACED_BY_NEW_KEY waits for the app's next key instead of ending.
                if (o.reason == EndReason.REPLACED_BY_NEW_KEY) awaitKey(s, next)
                else {
                    // `available` is read from the run before this reply. `knownUnavailable` is
                    // true only when the last OK reply said false.
                    val alert = DutyMachine.endAlert(o.reason,
                        knownUnavailable = run.available == false)
                    teardown(next, DutyState.Ended(o.reason), o.reason, alert)
                }
            }
            is SyncOutcome.Retry -> {
                // Requeuing sets `nowFixPending` when any report was tagged, which later shortens
                // the rate gap to one second.
                next = requeueReports(next, flight.no)
                val stricter = next.copy(nextTickAt = now + o.afterMs, syncSoon = false)
                settle(s, withRun(s, stricter))
            }
            is SyncOutcome.Fail -> syncFail(s, next, flight, e, o)
            is SyncOutcome.Drop -> syncDrop(s, next, flight, e)
        }
    }

    /**
     * Queue acknowledgement comes first, then the session mirrors, then the report answers and the
     * run's success fields.
     */
    private fun syncOk(
        s: DutyState, run: Run, flight: InFlight, e: DutyEvent.SyncDone, reply: SyncReply,
    ): DutyState {
        // Acknowledge the sent prefix of the queue first.
        e.sentUpToId?.let { upTo ->
            emit(DutyEffect.AckQueue(upTo))
            // For example, if fixes up to id 40 were sent and the server reports fix id 45 without
            // applying this batch, the queue sequence is raised to 45 so new ids do not collide.
            val confirmed = reply.fixId
            if (confirmed != null && confirmed > upTo && !reply.applied && e.fixCount > 0) {
                // The server already holds a fix id past what was sent; move
                // the queue's sequence up to it.
                emit(DutyEffect.RaiseQueueSequence(confirmed))
            }
        }

        // Carrying and the order number come from the server only for syncs built after the last
        // local carrying change. For example, with `carryingSetAfter` 12, flight 12's reply leaves
        // carrying alone and flight 13's reply applies it.
        var session = run.session
        // Carrying mirrors apply in request-send order: only a sync built
        // after the last local carrying change may move it.
        if (flight.no > run.carryingSetAfter) {
            // The order number is kept only while carrying; a reply that says not carrying clears
            // it.
            session = session.copy(
                carrying = reply.carrying,
                orderNumber = if (reply.carrying) reply.orderNumber else null,
            )
        }
        // A server-sent cfg replaces the local one. The whole session is persisted once, only if
        // something changed.
        reply.cfg?.let { session = session.copy(cfg = it) }
        if (session != run.session) emit(DutyEffect.Persist(session))

        // Every report holding a fix tagged to this flight or an earlier one is answered Ok and
        // removed, with `applied` passed through.
        var next = answerReports(run, flight.no, reply.applied)
        // For example, a sync built at 50_000 with `tickMs` 30_000 makes the next tick due at
        // 80_000, whenever the reply arrived.
        next = next.copy(
            session = session,
            problems = run.problems - Problem.SERVER_AUTH,
            failures = 0,
            lastSyncOk = true,
            lastSyncOkAt = now,
            // The next tick counts from send (build) time, not arrival.
            nextTickAt = flight.builtAt + run.tickMs,
            available = reply.available,
            restoring = false,
        )
        // A sync requested while this one was in flight, or a report fix still waiting, goes out
        // at once, subject to the rate gap.
        return settle(s, withRun(s, next),
            Settle(urgentSync = run.syncSoon || next.nowFixPending, forcePublish = true))
    }

    private fun syncFail(
        s: DutyState, run: Run, flight: InFlight, e: DutyEvent.SyncDone, o: SyncOutcome.Fail,
    ): DutyState {
        // `failures` counts consecutive failures, and `Backoff` uses it to grow the delay. The
        // count is reset only by OK, Drop or a key swap.
        val failures = run.failures + 1
        if (o.kind == FailKind.LOCAL) emit(DutyEffect.Log("sync_local", o.detail ?: ""))
        // Only the kind of failure, the failure count, network validation and the event's jitter
        // feed the delay.
        val delay = Backoff.delayMs(failures, o.kind, run.network.validated, e.jitter)
        // Backoff counts from when the failed sync was built.
        val next = requeueReports(
            run.copy(
                problems = run.problems.toggled(Problem.SERVER_AUTH, o.kind == FailKind.AUTH),
                failures = failures,
                lastSyncOk = false,
                nextTickAt = flight.builtAt + delay,
                syncSoon = false,
            ),
            flight.no,
        )
        // Forced publish keeps observers in step with the failure count and auth state, even when
        // the derived status view did not change.
        return settle(s, withRun(s, next), Settle(forcePublish = true))
    }

    private fun syncDrop(
        s: DutyState, run: Run, flight: InFlight, e: DutyEvent.SyncDone,
    ): DutyState {
        // The server refused this payload. The failure ladder resets, reports
        // waiting on this flight fail as NETWORK, and the next sync waits a
        // normal tick interval.
        e.sentUpToId?.let { upTo ->
            emit(DutyEffect.AckQueue(upTo))
        }
        // The failure count resets without setting `lastSyncOk`, so the rate gap still anchors on
        // the last attempt unless an earlier OK stands.
        emit(DutyEffect.Log("sync_drop", "fixes=${e.fixCount}"))
        var next = run.copy(
            failures = 0,
            nextTickAt = flight.builtAt + run.tickMs,
        )
        // Reports waiting on this flight fail and are removed. Reports with a fix but no flight
        // tag stay for the next sync.
        for (r in next.reports.filter { it.waitNo == flight.no }) {
            next = answer(next, r.id, ReportResult.Error(ReportError.NETWORK))
        }
        return settle(s, withRun(s, next), Settle(forcePublish = true))
    }

    /**
     * The app has 60 s to deliver a new key; the tick and the key-wait event end the duty after
     * that.
     */
    private fun awaitKey(s: DutyState, run: Run): DutyState {
        val until = now + DutyMachine.KEY_WAIT_MS
        emit(DutyEffect.ScheduleKeyWait(until))
        // Using `syncNo` untags every report that rode any flight, so a new key's first sync
        // carries them. `applySync` does not start syncs while awaiting a key.
        val next = requeueReports(run, run.syncNo).copy(
            nextTickAt = now + run.tickMs,
        )
        return settle(s, DutyState.AwaitingKey(next, until),
            Settle(forcePublish = true))
    }

    // ------------------------- report-now ------------------------------

    private fun reportNow(s: DutyState, req: ReportRequest): DutyState {
        // Reports are refused while awaiting a key, as well as when nothing runs.
        val run = s.run
        if (run == null || s is DutyState.AwaitingKey) {
            emit(DutyEffect.ReplyReportNow(req.id, ReportResult.Error(ReportError.NOT_RUNNING)))
            return s
        }
        // The deadline adds 1.5 s of grace to the request's timeout. For example, `timeoutMs`
        // 10_000 at `now` 0 fires at 11_500.
        emit(DutyEffect.ScheduleReportDeadline(req.id, now + req.timeoutMs + DutyMachine.REPORT_SLACK_MS))
        val next = run.copy(reports = run.reports + PendingReport(req.id, req))
        // The cached fix is used only when the request does not insist on a fresh one and the last
        // accepted fix is no older than `maxAgeMs`.
        val fresh = next.lastAccepted?.takeIf { f ->
            !req.fresh && f.ageMs(now) <= req.maxAgeMs
        }
        if (fresh != null) return reportWithFix(s, next, req.id, fresh)
        // No usable cached fix: ask for a one-shot fix.
        emit(DutyEffect.OneShotFix(req.id, req))
        // No settle runs here: the report waits for a ReportFix or its deadline, and nothing
        // platform-side changes.
        return withRun(s, next)
    }

    private fun reportFix(s: DutyState, run: Run, e: DutyEvent.ReportFix): DutyState {
        // Ignored when the report was already answered or already has a fix, so a late one-shot
        // result cannot answer twice.
        if (run.reports.none { it.id == e.id && it.fix == null }) return s
        // A one-shot that produced no fix answers NO_FIX at once.
        val raw = e.raw ?: return withRun(s, answer(run, e.id, ReportResult.Error(ReportError.NO_FIX)))
        return when (val j = FixFilter.judge(raw, run.lastAccepted, now)) {
            is Judgement.Accept ->
                reportWithFix(s, noteAccepted(run, j.fix), e.id, j.fix)
            is Judgement.Drop ->
                if (j.why == Judgement.Why.DUPLICATE && run.lastAccepted != null)
                    // A duplicate of the last accepted fix still proves that position, so the
                    // cached fix is reported instead of failing.
                    reportWithFix(s, run, e.id, run.lastAccepted)
                else withRun(s, answer(run, e.id, ReportResult.Error(ReportError.NO_FIX)))
            is Judgement.HeartbeatOnly -> {
                // Not good enough to report: answer with the reason.
                val why = if (j.why == Judgement.Why.INACCURATE) ReportError.INACCURATE
                else ReportError.NO_FIX
                // Only an inaccurate heartbeat reports INACCURATE; any other heartbeat reason
                // reports NO_FIX.
                withRun(s, answer(run, e.id, ReportResult.Error(why)))
            }
        }
    }

    /** Attach [fix] to report [id], enqueue it and sync right away, unless it
     *  is less accurate than the report asked for. */
    private fun reportWithFix(s: DutyState, run: Run, id: Long, fix: Fix): DutyState {
        // Callers only pass ids present in `run.reports`: `reportNow` has just added it and
        // `reportFix` checked it.
        val report = run.reports.first { it.id == id }
        // Accuracy floor: answer INACCURATE rather than report a worse point.
        val maxAccuracyM = report.req.maxAccuracyM
        // A fix with no accuracy counts as infinitely bad when a floor is set. For example, a
        // floor of 50 m with an 80 m or unknown fix answers INACCURATE.
        if (maxAccuracyM != null && (fix.accuracyM ?: Double.MAX_VALUE) > maxAccuracyM)
            return withRun(s, answer(run, id, ReportResult.Error(ReportError.INACCURATE)))
        // Awaited fixes are queued so they ride the next sync, where `startSync` tags the report
        // with that flight.
        emit(DutyEffect.Enqueue(fix, now = true))
        val next = run.copy(
            reports = run.reports.map {
                // Setting `nowFixPending` shrinks the rate gap to one second for the urgent sync
                // below.
                if (it.id == id) it.copy(fix = fix) else it
            },
            nowFixPending = true,
        )
        return settle(s, withRun(s, next), Settle(urgentSync = true))
    }

    /**
     * An already-answered report makes the deadline a no-op. A report still without a fix timed
     * out on location; one with a fix timed out on delivery.
     */
    private fun reportDeadline(s: DutyState, run: Run, id: Long): DutyState {
        val r = run.reports.firstOrNull { it.id == id } ?: return s
        val why = if (r.fix == null) ReportError.NO_FIX else ReportError.NETWORK
        return withRun(s, answer(run, id, ReportResult.Error(why)))
    }

    /**
     * `waitNo <= no` also covers reports tagged to earlier flights whose replies never came.
     */
    private fun answerReports(run: Run, no: Long, applied: Boolean): Run {
        var next = run
        for (r in run.reports.filter { it.fix != null && it.waitNo != null && it.waitNo <= no }) {
            next = answer(next, r.id, ReportResult.Ok(r.fix!!, applied))
        }
        return next
    }

    /** Reports tagged to a flight that did not deliver lose the tag so the
     *  next sync carries them. */
    private fun requeueReports(run: Run, no: Long): Run {
        // Returns the run unchanged when nothing is tagged up to `no`, so `nowFixPending` is not
        // raised for nothing.
        if (run.reports.none { it.waitNo != null && it.waitNo <= no }) return run
        val requeued = run.reports.map {
            if (it.waitNo != null && it.waitNo <= no) it.copy(waitNo = null) else it
        }
        // Requeued fixes make the next sync due promptly.
        return run.copy(reports = requeued, nowFixPending = true)
    }

    /**
     * Every single answer both emits the reply and drops the report, so a report is answered at
     * most once.
     */
    private fun answer(run: Run, id: Long, result: ReportResult): Run {
        emit(DutyEffect.ReplyReportNow(id, result))
        return run.copy(reports = run.reports.filterNot { it.id == id })
    }

    /**
     * Replies only; the reports list is left as it is because callers hand back a state without
     * the run.
     */
    private fun answerAll(run: Run, error: ReportError) {
        for (r in run.reports) emit(DutyEffect.ReplyReportNow(r.id, ReportResult.Error(error)))
    }

    // ------------------------- settle ------------------------------------

    /**
     * The single tail of every active branch: recompute the derived problems,
     * derive the Plan and push platform requests only on a real change,
     * start or defer syncs, re-arm the alarm, then publish.
     */
    private fun settle(prev: DutyState?, next: DutyState, o: Settle = Settle()): DutyState {
        // The previous run is used only to decide tick rescheduling and notification and status
        // publishing. A null previous state counts as the first settle.
        val run0 = prev?.run
        // Off, Ended and a run-less Blocked pass through with no effects.
        val nextRun0 = next.run ?: return next     // no run to settle

        // Derive the environment problems from state so callers cannot forget.
        var nextRun = nextRun0.copy(problems = derivedProblems(nextRun0))
        val low = nextRun.power.low
        // `stillAfterS` is in seconds and becomes milliseconds for the motion check.
        val moving = nextRun.motion.isMoving(now, nextRun.session.cfg.stillAfterS * 1000L)
        val mode = Cadence.mode(
            nextRun.carrying, nextRun.visible, moving,
            low, nextRun.screenOn)
        val plan = Cadence.plan(mode, nextRun.session.cfg, nextRun.screenOn,
            nextRun.deepIdle, nextRun.carrying, low)

        // Order matters. `retime` must compare the plan's interval with the old `tickMs` before it
        // is overwritten below, and `applySync` must see the retimed due time.
        nextRun = applyLocation(nextRun, plan, o.forceRequest)
        nextRun = applyWake(nextRun, plan, o.forceWake)
        nextRun = retime(nextRun, plan, next)
        nextRun = nextRun.copy(
            mode = plan.mode,
            tickMs = plan.tickMs,
            policy = plan.policy,
        )
        // Sync decisions come after the new interval is stored, so a sync started here carries the
        // new mode and policy.
        nextRun = applySync(nextRun, next, o)
        // Reschedule the tick when forced, on the first settle, or when the
        // due time moved.
        if (o.forceTick || run0 == null || nextRun.nextTickAt != run0.nextTickAt)
            emit(DutyEffect.ScheduleTick(nextRun.nextTickAt))
        // The alarm is computed after sync and retiming, so it targets the final `nextTickAt`.
        // Bubble and keep-warm then follow the resulting run.
        val out = withRun(next, applyKeepWarm(applyBubble(applyAlarm(nextRun, plan, o), next)))
        publish(prev, out, o.forcePublish)
        return out
    }

    /** Problems the reducer owns (environmental / derived), recomputed every
     *  settle. Flags a branch sets directly (demoted, mock, …) are carried
     *  forward untouched. */
    private fun derivedProblems(run: Run): Set<Problem> {
        // For example, with `noFixSince` 10_000 and `now` 130_000 and location on, NO_FIX is
        // raised. With location off the outage is shown as LOCATION_OFF instead.
        val noFixAlarm = run.locationOn &&
            run.noFixSince != null && now - run.noFixSince!! >= DutyMachine.NO_FIX_AFTER_MS
        return run.problems
            .toggled(Problem.LOCATION_OFF, !run.locationOn)
            .toggled(Problem.NO_FIX, noFixAlarm)
            .toggled(Problem.LOW_BATTERY, run.power.low)
            .toggled(Problem.POWER_SAVE, run.power.locMode in DutyMachine.POWER_SAVE_LOC_MODES)
            // Two or more failures in a row without a usable network.
            .toggled(Problem.NO_NETWORK,
                run.failures >= DutyMachine.NO_NETWORK_FAILURES && !run.network.usable)
    }

    /**
     * The request is rebuilt with the run's visibility, and a platform call goes out only when it
     * differs from the live one or is forced.
     */
    private fun applyLocation(run: Run, plan: Plan, force: Boolean): Run {
        val desired = plan.loc.copy(visible = run.visible)
        if (!force && desired.sameRequest(run.request)) return run
        emit(DutyEffect.RequestLocation(desired))
        return run.copy(request = desired)
    }

    /** Hold the long wake lock exactly when the plan asks for it. */
    private fun applyWake(run: Run, plan: Plan, force: Boolean): Run {
        // A forced call re-emits the current wake state even when it did not change.
        if (!force && plan.holdLongWake == run.longWake) return run
        emit(DutyEffect.HoldLongWake(plan.holdLongWake))
        return run.copy(longWake = plan.holdLongWake)
    }

    /**
     * For example, switching from 30_000 to 10_000 ms with the last attempt at 100_000 and the
     * tick at 130_000 moves the tick to 110_000 if `now` is 105_000, or to 115_000 if `now` is
     * 115_000.
     */
    private fun retime(run: Run, plan: Plan, state: DutyState): Run {
        if (state is DutyState.AwaitingKey) {
            // While waiting for a key, a due time that has passed restarts
            // one interval from now.
            return if (now >= run.nextTickAt)
                // A due time still in the future is left alone while awaiting a key.
                run.copy(nextTickAt = now + plan.tickMs) else run
        }
        val anchor = run.lastAttemptAt
        return when {
            // A cadence change moves the due time of an idle, on-schedule
            // sync to the new interval, never into the past.
            plan.tickMs != run.tickMs &&
                run.inFlight == null && run.failures <= 0 && anchor != null &&
                run.nextTickAt == anchor + run.tickMs ->
                run.copy(nextTickAt = maxOf(now, anchor + plan.tickMs))
            else -> run
        }
    }

    /**
     * Syncs start only in Running, or in Blocked when a run is kept (the demoted case).
     * AwaitingKey and run-less states never sync.
     */
    private fun applySync(run: Run, state: DutyState, o: Settle): Run {
        if (state !is DutyState.Running && !(state is DutyState.Blocked && state.run != null))
            return run
        if (o.urgentSync) return urgent(run)
        // The due check allows a one-second early start. For example, a tick at 60_000 is due at
        // `now` 59_200.
        if (o.dueSync && run.inFlight == null && now >= run.nextTickAt - DutyMachine.TICK_SLACK_MS) {
            val earliest = gapEnd(run)
            // For example, an OK sync at 57_000 gives a gap end of 61_000, so the tick moves from
            // 60_000 to 61_000 instead of the sync being skipped.
            if (earliest != null && now < earliest) {
                // Work due but rate-limited: push the tick to the gap end
                // rather than dropping it.
                return run.copy(nextTickAt = maxOf(run.nextTickAt, earliest))
            }
            return startSync(run)
        }
        return run
    }

    /** Sync now or as soon as the gap allows; while a sync is in flight, mark
     *  another one as wanted. */
    private fun urgent(run: Run): Run {
        // An in-flight sync is never doubled. `syncSoon` makes `syncOk` send the next one right
        // after the reply.
        if (run.inFlight != null) return run.copy(syncSoon = true)
        val earliest = gapEnd(run)
        if (earliest != null) {
            if (now >= earliest) return startSync(run)
            // Too soon after the last sync: move the tick in to the gap end.
            return run.copy(nextTickAt = minOf(run.nextTickAt, earliest))
        }
        return startSync(run)
    }

    /** End of the rate-limit gap (1s with a report fix pending, else 4s)
     *  after the last successful sync, else after the last attempt; null if
     *  there was neither. */
    private fun gapEnd(run: Run): Long? {
        val floor = if (run.nowFixPending) DutyMachine.NOW_SYNC_GAP_MS else DutyMachine.MIN_SYNC_GAP_MS
        // The anchor is the last OK time while the last sync succeeded, otherwise the last
        // attempt. For example, a failed attempt at 20_000 with no fix pending gives 24_000.
        val anchor = if (run.lastSyncOk && run.lastSyncOkAt != null) run.lastSyncOkAt else run.lastAttemptAt
        return anchor?.plus(floor)
    }

    private fun startSync(run: Run): Run {
        // Request numbers increase by one per sync, and replies and report tags are matched
        // against them.
        val no = run.syncNo + 1
        emit(DutyEffect.StartSync(SyncRequest(
            no, run.session, run.mode,
            run.allProblems, run.lastFix,
            run.fixAvailable,
            run.policy,
            run.longWake,
            run.visible,
            now,
            run.nowFixPending)))
        // The flight records the key it was built under, which `syncDone` uses to spot old-key
        // replies.
        val flight = InFlight(no, run.session.dutyId, builtAt = now)
        // The next tick doubles as this attempt's watchdog.
        val watchdog = now + DutyMachine.SYNC_STUCK_MS
        // Reports with a fix and no flight yet ride this one.
        val reports = run.reports.map {
            // Only reports that have a fix and no flight are tagged. Reports still waiting for a
            // fix join a later sync.
            if (it.fix != null && it.waitNo == null) it.copy(waitNo = no) else it
        }
        // `lastTickAt` is stamped too, and `nowFixPending` is cleared because the pending fix is
        // now on its way.
        return run.copy(
            syncNo = no, inFlight = flight,
            lastAttemptAt = now, lastTickAt = now,
            nextTickAt = watchdog, reports = reports,
            syncSoon = false,
            nowFixPending = false)
    }

    /**
     * `Cadence.alarm` picks the alarm kind and instant from the plan, deep idle and the tick
     * times.
     */
    private fun applyAlarm(run: Run, plan: Plan, o: Settle): Run {
        val wanted0 = Cadence.alarm(plan, run.deepIdle, run.lastTickAt, run.nextTickAt, now)
        // A live alarm cap turns a later alarm into a watchdog at the cap.
        val deadline = run.alarmCap?.takeIf { it > now }
        val wanted = if (deadline != null && wanted0.at > deadline) AlarmPlan.Watchdog(deadline)
        else wanted0
        // The alarm is re-armed when there is none yet, when its kind changed, or when its instant
        // moved by more than `ALARM_REARM_MS`. For example, 60_000 against 60_800 is left alone,
        // and 60_000 against 61_500 is re-armed.
        val changed = run.alarm?.let { a -> a::class != wanted::class ||
            abs(a.at - wanted.at) > ALARM_REARM_MS } ?: true
        if (!o.forceAlarm && !changed) {
            // Without re-arming, only the expired-cap cleanup is written back.
            return if (deadline == run.alarmCap) run
            else run.copy(alarmCap = deadline)
        }
        emit(when (wanted) {
            is AlarmPlan.Watchdog -> DutyEffect.ArmWatchdog(wanted.at)
            is AlarmPlan.Pacemaker -> DutyEffect.ArmPacemaker(wanted.at)
        })
        return run.copy(alarm = wanted, alarmCap = deadline)
    }

    private fun applyBubble(run: Run, state: DutyState): Run {
        // The bubble shows only in Running or AwaitingKey, while the duty is not visible and the
        // suppression window has passed. Blocked never shows it.
        val show = (state is DutyState.Running || state is DutyState.AwaitingKey) &&
            !run.visible && now >= run.bubbleSuppressedUntil
        return if (show == run.bubbleShown) run
        else { emit(DutyEffect.Bubble(show)); run.copy(bubbleShown = show) }
    }

    /** Bind or unbind keep-warm when the session's setting differs from what
     *  is bound. */
    private fun applyKeepWarm(run: Run): Run {
        // The session's `keepAppWarm` drives binding on every settle, so a cfg from the server or
        // a patch takes effect here.
        val want = run.session.cfg.keepAppWarm
        if (want == run.keepWarm) return run
        emit(DutyEffect.BindKeepWarm(want))
        return run.copy(keepWarm = want)
    }

    /** Update the notification when its view changed, and publish the status
     *  when forced or when it changed. */
    private fun publish(prev: DutyState?, next: DutyState, force: Boolean) {
        // Nothing is published for a state without a run.
        val run = next.run ?: return
        val prevRun = prev?.run
        if (prevRun != null) {
            // The notification is compared only against a previous run. The first settle leaves
            // the notification to `begin`'s foreground effect.
            val view = DutyMachine.notificationView(run)
            if (view != DutyMachine.notificationView(prevRun)) emit(DutyEffect.UpdateNotification(view))
        }
        // A change in lastFix alone does not count.
        val sv = DutyMachine.statusView(next)
        val prevSv = prev?.let { DutyMachine.statusView(it) }
        // Views differing only in `lastFix` are treated as equal, so a moving live point alone
        // does not republish status.
        if (force || prevSv == null || sv.copy(lastFix = null) != prevSv.copy(lastFix = null))
            emit(DutyEffect.PublishStatus(sv))
    }

    // ------------------------- helpers -----------------------------------

    private fun withRun(s: DutyState, run: Run): DutyState = when (s) {
        is DutyState.Running -> s.copy(run = run)
        is DutyState.AwaitingKey -> s.copy(run = run)
        is DutyState.Blocked -> s.copy(run = run)
        is DutyState.Off, is DutyState.Ended -> s  // no run to replace
    }

    /**
     * Adds `p` when `on` is true and removes it otherwise, so callers can mirror a boolean into
     * the problem set in one step.
     */
    private fun Set<Problem>.toggled(p: Problem, on: Boolean): Set<Problem> =
        if (on) this + p else this - p

    /**
     * `urgentSync` starts a sync now or at the gap end. `dueSync` starts one only if the tick is
     * due. The `force` flags re-emit platform requests even when nothing changed.
     */
    private data class Settle(
        val urgentSync: Boolean = false,
        val dueSync: Boolean = false,
        val forceWake: Boolean = false,
        val forceAlarm: Boolean = false,
        val forceTick: Boolean = false,
        val forceRequest: Boolean = false,
        val forcePublish: Boolean = false,
    )

    /**
     * Holds the tolerance that `applyAlarm` uses to ignore small moves of the wanted alarm
     * instant.
     */
    private companion object {
        /** Re-arm the cadence only when the wanted instant moved by more than
         *  this — ticks computing the same next alarm are no-ops. */
        const val ALARM_REARM_MS = 1_000L
    }
}

/*
 * Entry point for duty state transitions plus pure mappings from state to UI views and alerts.
 * `reduce` hands one event to a fresh `Reducer` bound to `now` and returns the next state together
 * with the effects the reducer collected. The view and alert functions derive read-only
 * descriptions from `DutyState`, `Run` and end or block reasons, without changing anything.
 */
package com.welraro.duty

internal object DutyMachine {
    const val TICK_SLACK_MS = 1_000L
    const val MIN_SYNC_GAP_MS = 4_000L
    const val NOW_SYNC_GAP_MS = 1_000L
    const val KEY_WAIT_MS = 60_000L
    const val REPORT_SLACK_MS = 1_500L
    const val SYNC_STUCK_MS = 90_000L
    const val NO_FIX_AFTER_MS = 120_000L
    const val BLOCKED_RECHECK_MS = 120_000L
    const val NO_NETWORK_FAILURES = 2
    const val MAX_SUPPRESS_MS = 600_000L

    fun reduce(state: DutyState, event: DutyEvent, now: Long): Step {
        // A new reducer per call keeps effects from one event out of the next step, and they are
        // read only after `reduce` returns.
        val r = Reducer(now)
        val next = r.reduce(state, event)
        return Step(next, r.effects)
    }

    fun statusView(s: DutyState): StatusView = when (s) {
        is DutyState.Off, is DutyState.Ended -> StatusView.OFF
        is DutyState.Running -> runStatus(StatusState.ON, s.run)
        is DutyState.AwaitingKey -> runStatus(StatusState.AWAITING_KEY, s.run)
        is DutyState.Blocked -> s.run?.let {
            // A blocked state with a run shows the run's fields with the block reason laid over
            // them. Without a run, only state and reason are set.
            runStatus(StatusState.BLOCKED, it).copy(blocked = s.reason)
        } ?: StatusView(state = StatusState.BLOCKED, blocked = s.reason)
    }

    fun notificationView(run: Run): NotificationView = NotificationView(
        kind = when {
            // Precedence is restoring, then carrying, then available, so a run both restoring and
            // carrying shows RESTORING.
            run.restoring -> NotificationView.Kind.RESTORING
            run.carrying -> NotificationView.Kind.ORDER
            else -> NotificationView.Kind.AVAILABLE
        },
        orderNumber = run.orderNumber,
        problem = NotificationView.SHOWN.firstOrNull { it in run.problems },
        language = run.session.lang,
    )

    /** Dismissible alert for an ended run, or null when none is shown. */
    fun endAlert(reason: EndReason, afterKeyWait: Boolean = false, knownUnavailable: Boolean = false): Alert? =
        when (reason) {
            // These reasons never produce an alert, while the two just below alert only after a
            // key wait or when unavailability was not already known.
            EndReason.STOPPED, EndReason.SIGN_OUT, EndReason.REPLACED -> null
            EndReason.REPLACED_BY_NEW_KEY -> if (afterKeyWait) Alert.OPEN_APP else null
            EndReason.SESSION_REPLACED -> Alert.REPLACED
            EndReason.OFF_DUTY -> if (knownUnavailable) null else Alert.STOPPED
            EndReason.COURIER_NOT_ACTIVE -> Alert.STOPPED
            EndReason.EXPIRED, EndReason.DISABLED, EndReason.KEY_INVALID,
            EndReason.DEVICE_CHANGED -> Alert.OPEN_APP
            EndReason.REVOKED -> Alert.REVOKED
            EndReason.PERMISSION_LOST -> Alert.PERMISSION
        }

    /**
     * Every block reason maps to exactly one alert, so unlike `endAlert` this never returns null.
     */
    fun blockAlert(reason: BlockReason): Alert = when (reason) {
        BlockReason.PERMISSION -> Alert.PERMISSION
        BlockReason.LOCATION_OFF -> Alert.LOCATION_OFF
        BlockReason.FGS_NOT_ALLOWED -> Alert.BLOCKED
        BlockReason.BG_RESTRICTED -> Alert.DEMOTED
    }

    /**
     * Status shows `allProblems`, while `notificationView` picks only the first problem in `SHOWN`
     * order.
     */
    private fun runStatus(state: StatusState, run: Run) = StatusView(
        state = state,
        dutyId = run.session.dutyId,
        seq = run.session.seq,
        carrying = run.carrying,
        available = run.available,
        orderNumber = run.orderNumber,
        lastSyncElapsed = run.lastSyncAt,
        lastSyncOk = run.lastSyncOk,
        failures = run.failures,
        lastFix = run.lastFix,
        problems = run.allProblems,
    )

    /** Location power-save mode values (PowerManager) treated as power-save modes here. */
    val POWER_SAVE_LOC_MODES = setOf(2, 3)
}

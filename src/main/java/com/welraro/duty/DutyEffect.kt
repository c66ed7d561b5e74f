/*
 * Describes every request the duty state machine can make of its shell, grouped as lifecycle and
 * notification, session persistence, the fix queue, sync, alarms and location, wake lock and
 * bubble, query replies, status publishing, alerts, logging and blocking. Effects that need data
 * are data classes, so two effects with the same field values are equal. Effects with no data are
 * data objects, so each is a single instance that prints as its own name. The time fields named at
 * are plain Long values, and no class checks them.
 */
package com.welraro.duty

/**
 * A side effect the service shell must perform. The state machine returns these and the
 * shell does the work. `when` over this sealed type is exhaustive, so adding an effect
 * forces handling it everywhere.
 */
sealed interface DutyEffect {

    // ---- Lifecycle & display --------------------------------------------------------
    /** startForeground with [view]'s content, or update the notification to match it. */
    data class EnsureForeground(val view: NotificationView) : DutyEffect
    /** Update the notification to match [view]. */
    data class UpdateNotification(val view: NotificationView) : DutyEffect
    /**
     * Carries no payload, so stopping is never tied to a particular session or reason; a
     * ClearSession or AppendEnded that must happen first has to be emitted as its own effect.
     */
    data object StopSelf : DutyEffect

    // ---- Persistence ----------------------------------------------------------------
    /** Persist the session. */
    data class Persist(val session: SessionConfig) : DutyEffect
    /** Drop the persisted session. */
    data object ClearSession : DutyEffect

    // ---- Queue ----------------------------------------------------------------------
    data class Enqueue(val fix: Fix, val now: Boolean) : DutyEffect
    /**
     * Equality and hashCode depend on [toId] alone, so two raises to the same id are equal values.
     */
    data class RaiseQueueSequence(val toId: Long) : DutyEffect
    /**
     * Takes any Long, including zero or a negative value, as [upToId], because the class itself
     * does no range checking.
     */
    data class AckQueue(val upToId: Long) : DutyEffect
    /** Delete every queued fix. */
    data object ClearQueue : DutyEffect
    /** Append an end mark carrying [reason] and [dutyId]. */
    data class AppendEnded(val reason: EndReason, val dutyId: String?) : DutyEffect

    // ---- Sync client ----------------------------------------------------------------
    /** Begin a sync session against [request]. */
    data class StartSync(val request: SyncRequest) : DutyEffect
    /** Send a one-off report for [request] under [id]. */
    data class OneShotFix(val id: Long, val request: ReportRequest) : DutyEffect

    // ---- Alarms ---------------------------------------------------------------------
    /** Arm the tick alarm due at [at]. */
    data class ScheduleTick(val at: Long) : DutyEffect
    /** Arm the key-wait timer due at [at]. */
    data class ScheduleKeyWait(val at: Long) : DutyEffect
    /** Arm the watchdog due at [at]. */
    data class ArmWatchdog(val at: Long) : DutyEffect
    /** Cancel the machine's alarm. */
    data object CancelAlarm : DutyEffect
    /** Arm the pacemaker due at [at]. */
    data class ArmPacemaker(val at: Long) : DutyEffect
    /** Request a location fix with [params]. */
    data class RequestLocation(val params: LocParams) : DutyEffect
    /** Stop the location request. */
    data object StopLocation : DutyEffect
    /** Bind or unbind the keep-warm service. */
    data class BindKeepWarm(val on: Boolean) : DutyEffect

    // ---- Wake & bubble --------------------------------------------------------------
    /** Hold or release the long wake lock. */
    data class HoldLongWake(val on: Boolean) : DutyEffect
    /** Show or hide the bubble. */
    data class Bubble(val show: Boolean) : DutyEffect

    // ---- Queries --------------------------------------------------------------------
    data class ReplyStart(val replyTo: Long?, val result: StartReply) : DutyEffect
    /**
     * Unlike ReplyStart, whose replyTo may be null, this reply always names its report [id], the
     * same Long type that OneShotFix and ScheduleReportDeadline use.
     */
    data class ReplyReportNow(val id: Long, val result: ReportResult) : DutyEffect
    /** Arm the deadline for report [id] due at [at]. */
    data class ScheduleReportDeadline(val id: Long, val at: Long) : DutyEffect

    // ---- Telemetry ------------------------------------------------------------------
    data class PublishStatus(val view: StatusView) : DutyEffect

    // ---- Alerts ---------------------------------------------------------------------
    /** Raise a user-visible alert of [kind]. */
    data class Alert(val kind: com.welraro.duty.Alert) : DutyEffect
    /** Cancel the alert of [kind]. */
    data class CancelAlert(val kind: com.welraro.duty.Alert) : DutyEffect
    /**
     * Unlike CancelAlert, it carries no kind, so the shell cannot limit it to one alert.
     */
    data object CancelAlerts : DutyEffect

    /** A tagged log entry. */
    data class Log(val tag: String, val detail: String = "") : DutyEffect

    /** Mark the service blocked for [reason]. */
    data class MarkBlocked(val reason: BlockReason) : DutyEffect
}

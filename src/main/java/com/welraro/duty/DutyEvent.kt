/*
 * Defines the closed set of inputs a duty can receive: start and stop requests, fix arrivals,
 * promotion results, supervision signals, report intake and sync results. Because the interface is
 * sealed, a `when` over a `DutyEvent` can be exhaustive without an else branch. Events with fields
 * are data classes, so two events with equal fields compare equal.
 */
package com.welraro.duty

/**
 * Every stimulus a duty can receive.
 *
 * Events carry primitives and value objects only — never Android types.
 */
sealed interface DutyEvent {

    /**
     * Start request.
     * [visible] defaults to true only when [origin] is [Origin.APP].
     */
    data class Start(
        val cfg: SessionConfig,
        val origin: Origin,
        val replyTo: Long? = null,
        val crashLoop: Boolean = false,
        val visible: Boolean = origin == Origin.APP,
    ) : DutyEvent

    data class TaskRemoved(val reviveFast: Boolean) : DutyEvent
    data class Visibility(val visible: Boolean) : DutyEvent

    data class Stop(val reason: LocalStop) : DutyEvent

    data class Update(val patch: UpdatePatch) : DutyEvent

    data class FixArrived(val raw: RawFix) : DutyEvent

    // --- promotion report -----------------------------------------------
    data object PermissionMissing : DutyEvent
    /**
     * Problems are held in a Set, so a repeated problem appears only once, and an empty set is a
     * valid value.
     */
    data class Probed(val problems: Set<Problem>) : DutyEvent
    /**
     * locationOn defaults to true, so a failure built with only a cause reports location as on.
     */
    data class PromotionFailed(val cause: Cause, val locationOn: Boolean = true) : DutyEvent

    // --- supervision inputs ---------------------------------------------
    data class Providers(val locationOn: Boolean, val gpsOn: Boolean, val networkOn: Boolean) : DutyEvent
    data class Network(val usable: Boolean, val validated: Boolean) : DutyEvent
    data class FixAvailability(val available: Boolean) : DutyEvent
    data class Screen(val on: Boolean) : DutyEvent
    data class DeepIdle(val on: Boolean) : DutyEvent
    /**
     * pct is nullable, so the battery percentage may be absent while the other three fields are
     * always set.
     */
    data class Power(val saveMode: Boolean, val locMode: Int, val pct: Int?, val charging: Boolean) : DutyEvent
    /**
     * Payload-free events are data objects: each is a single instance, equal only to itself, whose
     * toString is its name.
     */
    data object TickDue : DutyEvent
    /**
     * One event type covers both directions: on = true means the problem appeared and false means
     * it cleared.
     */
    data class Trouble(val problem: Problem, val on: Boolean) : DutyEvent
    data object Demoted : DutyEvent

    // --- report intake ---------------------------------------------------
    data class ReportNow(val req: ReportRequest) : DutyEvent
    /**
     * Carries a Long id of the same type as ReportFix.id, so a deadline and a fix can be matched
     * by comparing ids.
     */
    data class ReportDeadline(val id: Long) : DutyEvent
    /** A raw fix for report [id], or null when no fix was obtained. */
    data class ReportFix(val id: Long, val raw: RawFix?) : DutyEvent

    // --- sync --------------------------------------------------------------
    data object Wake : DutyEvent
    /** Result of a sync pass for a duty. */
    data class SyncDone(
        val outcome: SyncOutcome,
        val dutyId: String,
        val requestNo: Long,
        /** The ledger watermark the batch covered, or null if none. */
        val sentUpToId: Long? = null,
        val fixCount: Int = 0,
        /** Deferral jitter, expected in [0,1]. */
        val jitter: Double = 0.5,
    ) : DutyEvent
    data object KeyWait : DutyEvent
}

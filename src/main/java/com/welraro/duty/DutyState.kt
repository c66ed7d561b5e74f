/*
 * Models a duty as a closed set of states, so a when over DutyState can cover every case without
 * an else branch.
 */
package com.welraro.duty

/**
 * State of a duty, with the [Run] it belongs to where there is one.
 */
sealed interface DutyState {
    /**
     * Off and Ended inherit this null default, Running and AwaitingKey always supply a run, and
     * Blocked supplies one only when it is passed in.
     */
    val run: Run?   // null unless the state carries a run
        get() = null

    /** No duty active. */
    data object Off : DutyState

    /** A run is in progress. */
    data class Running(override val run: Run) : DutyState

    /** The run waits for a key until the given time. */
    data class AwaitingKey(override val run: Run, val until: Long) : DutyState

    /** Blocked for the given reason, optionally tied to a run. */
    data class Blocked(val reason: BlockReason, override val run: Run? = null) : DutyState

    /** Finished for the given reason. */
    data class Ended(val reason: EndReason) : DutyState
}

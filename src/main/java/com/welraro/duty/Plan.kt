package com.welraro.duty

/** Plan — what the gate powers up for a resolved [Mode]. */
data class Plan(
    val mode: Mode,
    val loc: LocParams,
    /** Period of our own tick. */
    val tickMs: Long,
    /** The watchdog period. */
    val watchdogMs: Long,
    /** Whether a long wake lock is held. */
    val holdLongWake: Boolean,
    val policy: WakePolicy,
    /** Whether the watchdog alarm takes the tick's role. */
    val watchdogRole: Boolean,
)

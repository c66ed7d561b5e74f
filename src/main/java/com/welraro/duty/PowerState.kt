package com.welraro.duty

/** Snapshot of battery level, charging and power-save state. */
data class PowerState(
    val pct: Int? = null,
    val charging: Boolean = false,
    val saveMode: Boolean = false,
    val locMode: Int = 0,
) {
    /** 15% or less and not charging. */
    val low: Boolean get() = pct != null && pct <= Cadence.LOW_BATTERY_PCT && !charging
}

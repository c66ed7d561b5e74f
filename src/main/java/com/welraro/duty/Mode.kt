/*
 * Enumerates the gate's modes with their wire strings, and the still property lets callers treat
 * the three stationary modes alike.
 */
package com.welraro.duty

/**
 * The gate's state. [wire] is the string form of each mode.
 */
enum class Mode(val wire: String) {
    ORDER("order"),
    VISIBLE("visible"),
    MOVING("moving"),
    STILL("still"),
    STILL_DARK("still_dark"),
    LOW_BATTERY("low_battery"),
    ;

    /** True for the stationary modes: [STILL], [STILL_DARK] and [LOW_BATTERY]. */
    val still: Boolean
        get() = this == STILL || this == STILL_DARK || this == LOW_BATTERY
}

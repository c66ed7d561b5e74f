/*
 * Two alarm kinds chosen after a cycle, each carrying a time on the same clock as the now passed
 * to Cadence.alarm.
 */
package com.welraro.duty

/**
 * موعد المنبّه بعد الدورة:
 *   - [Pacemaker]: موعد النبضة التالية.
 *   - [Watchdog]: موعد الحارس إن لم تصل النبضة في وقتها.
 */
sealed interface AlarmPlan {
    val at: Long

    data class Pacemaker(override val at: Long) : AlarmPlan

    data class Watchdog(override val at: Long) : AlarmPlan
}

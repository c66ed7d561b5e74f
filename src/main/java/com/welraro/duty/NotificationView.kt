/*
 * Holds what a notification shows: its kind, an optional order number and problem, and language,
 * while SHOWN lists the problems it may display.
 */
package com.welraro.duty

data class NotificationView(
    val kind: Kind,
    val orderNumber: Long?,
    val problem: Problem?,
    val language: Language,
) {
    enum class Kind { AVAILABLE, ORDER, RESTORING }

    companion object {
        /** Problems the notification may show. */
        val SHOWN: List<Problem> = listOf(
            Problem.LOCATION_OFF, Problem.NO_FIX,
            Problem.POWER_SAVE, Problem.NO_NETWORK, Problem.MOCK,
        )
    }
}

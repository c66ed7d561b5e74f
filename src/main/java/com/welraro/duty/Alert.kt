/*
 * Notification kinds with fixed codes; each notification id is FIRST_ID plus the code, so ids stay
 * distinct as long as codes are unique.
 */
package com.welraro.duty

/**
 * أنواع الإشعارات. لكلّ نوع رمز ثابت، ومهلة اختياريّة لإخفائه تلقائياً.
 */
enum class Alert(val code: Int, val timeoutMs: Long?) {
    BLOCKED(0, null),
    PERMISSION(1, null),
    /**
     * The only kind with a timeout: 1,800,000 ms, which is 30 minutes.
     */
    LOCATION_OFF(2, 1_800_000L),
    DEMOTED(3, null),
    REPLACED(4, null),
    OPEN_APP(5, null),
    REVOKED(6, null),
    STOPPED(7, null),
    USER_STOPPED(8, null),
    LOCKED_BOOT(9, null),
    ;

    /**
     * Example: LOCATION_OFF gives 7302 + 2 = 7304.
     */
    val notificationId: Int get() = FIRST_ID + code

    companion object {
        /** أوّل معرّف إشعار لهذه الأنواع. */
        const val FIRST_ID = 7302
    }
}

/*
 * Defines the closed set of reasons a duty session can end, each with its wire string and a flag
 * saying whether a server response may carry it. fromWire matches a string exactly. fromServer
 * also rejects reasons the server is not allowed to send and turns them, like unknown strings,
 * into KEY_INVALID.
 */
package com.welraro.duty

/** Closed end-reason set; fromServer marks the reasons a server response may carry. */
enum class EndReason(val wire: String, val fromServer: Boolean) {
    STOPPED("stopped", true),
    SIGN_OUT("sign_out", true),
    /**
     * REPLACED and PERMISSION_LOST are client-local, so fromServer("replaced") yields KEY_INVALID.
     */
    REPLACED("replaced", false),
    OFF_DUTY("off_duty", true),
    SESSION_REPLACED("session_replaced", true),
    COURIER_NOT_ACTIVE("courier_not_active", true),
    REPLACED_BY_NEW_KEY("replaced_by_new_key", true),
    EXPIRED("expired", true),
    DEVICE_CHANGED("device_changed", true),
    KEY_INVALID("key_invalid", true),
    DISABLED("disabled", true),
    REVOKED("revoked", true),
    PERMISSION_LOST("permission_lost", false);

    companion object {
        /**
         * The match is exact and case-sensitive; null or an unmatched string yields null.
         */
        fun fromWire(s: String?): EndReason? = values().firstOrNull { it.wire == s }
        /**
         * Reads a reason that arrived in a server response: only reasons the
         * server may send pass through; unknown and client-local reasons
         * collapse to KEY_INVALID.
         */
        fun fromServer(s: String?): EndReason =
            fromWire(s)?.takeIf { it.fromServer } ?: KEY_INVALID
    }
}

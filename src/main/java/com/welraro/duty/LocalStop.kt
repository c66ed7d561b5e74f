/*
 * Ties each local stop reason to a wire string and an EndReason, and parses wire strings back.
 */
package com.welraro.duty

/** Stop reasons generated locally, with their wire names and the matching [EndReason]. */
enum class LocalStop(val wire: String, val endReason: EndReason) {
    UNAVAILABLE("unavailable", EndReason.STOPPED),
    SIGN_OUT("sign_out", EndReason.SIGN_OUT),
    REPLACED("replaced", EndReason.REPLACED),
    ;

    companion object {
        /**
         * Null or unmatched input yields null.
         */
        fun fromWire(s: String?): LocalStop? = entries.firstOrNull { it.wire == s }
    }
}

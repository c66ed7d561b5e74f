/*
 * The answers a start or resume can give the page, each with its fixed wire string; toJs gives
 * the map the promise resolves with.
 */
package com.welraro.duty

/** Answer to a start. Wire name is the enum constant lowercased. */
enum class StartReply(val wire: String) {
    OK("ok"),
    STALE_KEY("stale_key"),
    INVALID_CONFIG("invalid_config"),
    TIMEOUT("timeout"),
    PERMISSION("permission"),
    FGS_NOT_ALLOWED("fgs_not_allowed"),
    ;

    /** `{"ok":true}` for [OK], `{"ok":false,"error":wire}` otherwise. */
    fun toJs(): Map<String, Any?> =
        if (this == OK) mapOf("ok" to true) else mapOf("ok" to false, "error" to wire)
}

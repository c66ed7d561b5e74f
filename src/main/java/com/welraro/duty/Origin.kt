/*
 * Names the sources a start can come from, and fromName parses an exact, case-sensitive enum name,
 * else null.
 */
package com.welraro.duty

/** Where a start came from. */
enum class Origin {
    APP,
    RESUME,
    STICKY,
    ALARM,
    BOOT,
    UPDATED,
    BUBBLE,
    ;

    companion object {
        fun fromName(s: String?): Origin? = entries.firstOrNull { it.name == s }
    }
}

/*
 * Maps wake policies to wire strings; unknown or null strings parse to null.
 */
package com.welraro.duty

enum class WakePolicy(val wire: String) {
    ALWAYS("always"),

    IDLE("idle"),

    ORDER("order"),

    NEVER("never");

    companion object {
        fun fromWire(s: String?): WakePolicy? = entries.firstOrNull { it.wire == s }
    }
}

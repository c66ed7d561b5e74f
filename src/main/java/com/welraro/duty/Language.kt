/*
 * Maps two-letter language codes to enum values and back, for values exchanged over the wire.
 */
package com.welraro.duty

/**
 * Supported languages and their wire values. [fromWire] falls back to AR for
 * anything unrecognized.
 */
enum class Language(val wire: String) {
    AR("ar"),
    EN("en");

    companion object {
        /** Unknown/missing wire values fall back to Arabic. */
        fun fromWire(s: String?): Language =
            when (s) { EN.wire -> EN; AR.wire -> AR; else -> AR }
    }
}

/*
 * Names where a location fix came from and maps wire strings back, never failing on an unknown
 * one.
 */
package com.welraro.duty

/** Source of a location fix; [wire] is the serialized name. */
enum class Provider(val wire: String) {
    FUSED("fused"),
    GPS("gps"),
    NETWORK("network"),
    OTHER("other"),
    ;

    companion object {
        /** Unknown provider strings map to [OTHER]. */
        fun fromWire(s: String?): Provider = entries.firstOrNull { it.wire == s } ?: OTHER
    }
}

package com.welraro.duty.net

/** Location-related system settings, all optional. */
data class LocInfo(
    val on: Boolean? = null,
    val gps: Boolean? = null,
    val net: Boolean? = null,
    val perm: String? = null,
    val background: Boolean? = null,
)

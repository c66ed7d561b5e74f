package com.welraro.duty

/** Network availability. */
data class NetState(
    val usable: Boolean = true,
    val validated: Boolean = true,
)

package com.welraro.duty.net

import com.welraro.duty.Provider

/** A position-free view of a fix. */
data class FixInfo(
    val ageMs: Long?,
    val accuracyM: Double?,
    val provider: Provider?,
    val available: Boolean,
)

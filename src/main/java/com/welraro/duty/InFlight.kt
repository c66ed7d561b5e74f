package com.welraro.duty

/** A built batch that is in flight. */
data class InFlight(val no: Long, val dutyId: String, val builtAt: Long)

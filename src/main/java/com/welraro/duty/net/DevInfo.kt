package com.welraro.duty.net

/**
 * Device facts. Every field is nullable and defaulted, so a sender that leaves one out still
 * produces a valid record.
 */
data class DevInfo(
  val maker: String? = null, val brand: String? = null, val model: String? = null,
  val sdk: Int? = null, val rom: String? = null,
  // Whether Google Mobile Services are present; `null` = unknown.
  val gms: Boolean? = null,
)

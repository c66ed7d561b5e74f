package com.welraro.duty.net

/** One process exit record. Fields after [reason] are nullable: `null` means not recorded. */
data class ExitInfo(
  val ts: Long, val pid: Int, val agoMs: Long, val reason: Int, val name: String? = null,
  val status: Int? = null, val importance: Int? = null,
  // The process that died; a duty death is recognized by its ":duty" suffix.
  val process: String? = null,
  val description: String? = null, val onDuty: Boolean? = null,
  val crash: String? = null,
) {
  /** Strict duty-service death (":duty" suffix), not process-name prefixes such as ":dutyish". */
  val isDuty get() = process?.endsWith(":duty") == true
}

package com.welraro.duty.net

/** One batch of diagnostics: an optional device record plus exit and start records. */
data class Diagnostics(
  val dev: DevInfo? = null, val exits: List<ExitInfo> = emptyList(),
  val starts: List<StartInfo> = emptyList(),
) { companion object { val NONE = Diagnostics() } }

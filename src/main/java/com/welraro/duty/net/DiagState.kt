package com.welraro.duty.net

/**
 * What diagnostics were already acknowledged: the last acked device, the newest acked exit
 * timestamp, and whether starts were acked.
 */
data class DiagState(
  val ackedDev: DevInfo? = null, val ackedExitTs: Long = 0, val startsAcked: Boolean = false,
) {
  /**
   * What changed since the last ack: the device only if it differs from the acked one, exits
   * newer than the acked timestamp, and starts only while none were acked.
   */
  fun select(dev: DevInfo?, exits: List<ExitInfo>, starts: List<StartInfo>) = Diagnostics(
    if (dev != null && dev != ackedDev) dev else null,
    exits.filter { it.ts > ackedExitTs }, if (startsAcked) emptyList() else starts,
  )

  /** New state after [sent] was acknowledged. */
  fun acked(sent: Diagnostics) = copy(
    ackedDev = sent.dev ?: ackedDev,
    ackedExitTs = maxOf(ackedExitTs, sent.exits.maxOfOrNull { it.ts } ?: 0L),
    startsAcked = startsAcked || sent.starts.isNotEmpty(),
  )
}

/*
 * Result type of FixFilter.judge: HeartbeatOnly and Drop carry a Why reason, and only Accept and
 * HeartbeatOnly carry the parsed fix.
 */
package com.welraro.duty.location

import com.welraro.duty.Fix

/** Three-way verdict on a fix: Accept it, use it as a heartbeat only (HeartbeatOnly), or Drop it. */
internal sealed interface Judgement {
  data class Accept(val fix: Fix) : Judgement
  data class HeartbeatOnly(val fix: Fix, val why: Why) : Judgement
  data class Drop(val why: Why) : Judgement

  enum class Why { INVALID, DUPLICATE, TOO_OLD, INACCURATE, TELEPORT, NOT_BETTER }
}

package com.welraro.duty.net

import com.welraro.duty.SyncOutcome

/**
 * The outcome of one sync call and how long its DNS lookup took.
 *
 * [dnsMs] is null when the call ended before the lookup was attempted.
 */
internal data class SyncResult(val outcome: SyncOutcome, val dnsMs: Long?)

package com.welraro.duty.net

import com.welraro.duty.Language
import com.welraro.duty.Mode
import com.welraro.duty.Problem
import com.welraro.duty.QueuedFix

/** What a beat carries. */
data class BeatSnapshot(
    val deviceId: String,
    val app: Long,
    val lang: Language,
    val sentMs: Long,
    val upS: Long,
    val boot: Int?,
    val mode: Mode,
    val queued: Int,
    val nowElapsedMs: Long,
    val fixes: List<QueuedFix>,
    val fix: FixInfo?,
    val power: PowerInfo?,
    val loc: LocInfo?,
    val net: NetInfo?,
    val ui: UiInfo?,
    val problems: List<Problem>,
    val diagnostics: Diagnostics,
)

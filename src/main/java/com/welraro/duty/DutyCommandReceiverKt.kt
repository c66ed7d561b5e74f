@file:JvmName("DutyCommandReceiverKt")

package com.welraro.duty

/**
 * A [ReportResult] as a plain map for a reply.
 */
fun ReportResult.toJs(nowElapsedMs: Long): Map<String, Any> = when (this) {
    is ReportResult.Ok -> mapOf("ok" to true, "fix" to fix.toJs(nowElapsedMs), "applied" to applied)
    is ReportResult.Error -> mapOf("ok" to false, "error" to error.wire)
}

package com.welraro.duty

/** A report awaiting delivery, with an optional [fix] and station-wait number. */
data class PendingReport(
    val id: Long,
    val req: ReportRequest,
    val fix: Fix? = null,
    val waitNo: Long? = null,
)

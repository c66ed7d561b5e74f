/*
 * A report ends either with a fix and its applied flag, or a ReportError.
 */
package com.welraro.duty

/** Result of a report. Errors are business outcomes, never thrown crashes. */
sealed interface ReportResult {
    data class Ok(val fix: Fix, val applied: Boolean) : ReportResult
    data class Error(val error: ReportError) : ReportResult
}

/*
 * Lists the non-crash outcomes a report can fail with, each carrying its fixed wire string.
 */
package com.welraro.duty

/**
 * Business (non-crash) errors of a report. Wire name is the enum constant lowercased.
 */
enum class ReportError(val wire: String) {
    NOT_RUNNING("not_running"),
    NO_FIX("no_fix"),
    INACCURATE("inaccurate"),
    NETWORK("network"),
    STOPPED("stopped"),
}

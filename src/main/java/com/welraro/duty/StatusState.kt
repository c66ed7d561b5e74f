/*
 * The duty states the status blob reports, each with its fixed wire string.
 */
package com.welraro.duty

/** State of the duty as the page sees it; [wire] is its value in the status blob. */
enum class StatusState(val wire: String) {
    OFF("off"),
    ON("on"),
    AWAITING_KEY("awaiting_key"),
    BLOCKED("blocked"),
}

/*
 * The outcome of one attempt to start the duty service.
 */
package com.welraro.duty

/** Whether [ServiceStarter] got the service started or the start was blocked. */
enum class StartResult {
    STARTED,
    BLOCKED,
}

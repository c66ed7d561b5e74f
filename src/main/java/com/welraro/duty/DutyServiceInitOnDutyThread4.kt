/*
 * Invoked with no arguments, it calls checkProviders on the wrapped DutyService.
 */
package com.welraro.duty

internal class DutyServiceInitOnDutyThread4(private val service: DutyService) : () -> Unit {
    override fun invoke() = service.checkProviders()
}

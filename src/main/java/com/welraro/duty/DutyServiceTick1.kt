/*
 * A no-argument function object that calls checkDemotion on the DutyService.
 */
package com.welraro.duty

internal class DutyServiceTick1(private val service: DutyService) : () -> Unit {
    override fun invoke() = service.checkDemotion()
}

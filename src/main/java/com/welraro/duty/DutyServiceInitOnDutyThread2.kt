/*
 * Forwards each DutyEvent it is invoked with to DutyService.input.
 */
package com.welraro.duty

internal class DutyServiceInitOnDutyThread2(private val service: DutyService) : (DutyEvent) -> Unit {
    override fun invoke(event: DutyEvent) = service.input(event)
}

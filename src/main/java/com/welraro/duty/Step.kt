package com.welraro.duty

/**
 * One state-machine step: the new state and the effects to run.
 */
data class Step(
    val state: DutyState,
    val effects: List<DutyEffect>,
)

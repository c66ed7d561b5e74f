package com.welraro.duty

/** Whether the user is on duty, together with the language to use. */
data class OnDutyFlag(val onDuty: Boolean, val lang: Language)

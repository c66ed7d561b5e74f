/*
 * Plain record of one process start as written into a beat's starts array.
 */
package com.welraro.duty.net

data class StartInfo(
    val agoMs: Long,
    val reason: Int,
    val name: String? = null,
    val forcedStop: Boolean? = null,
)

/*
 * Records an ended episode and converts it to a map for the JS layer, sending the timestamp as a
 * double.
 */
package com.welraro.duty

/**
 * One ended episode. [atWallMs] is when it was recorded (wall clock).
 */
data class EndedLine(
    val n: Int,
    val reason: EndReason,
    val atWallMs: Long,
    val dutyId: String?,
) {
    fun toJs(): Map<String, Any?> =
        mapOf("n" to n, "reason" to reason.wire, "at" to atWallMs.toDouble(), "dutyId" to dutyId)
}

/*
 * Maps each location accuracy level to a wire name and a GMS priority value; fromWire returns null
 * for null or unknown names.
 */
package com.welraro.duty

/**
 * الدقّة المطلوبة من طبقة الموقع. [wire] هو الاسم السلكيّ، و[gmsPriority]
 * قيمة الأولوية المقابلة في GMS.
 */
enum class Accuracy(
    val wire: String,
    val gmsPriority: Int,
) {
    HIGH("high", 100),
    BALANCED("balanced", 102),
    LOW_POWER("low_power", 104);

    companion object {
        fun fromWire(s: String?): Accuracy? = entries.firstOrNull { it.wire == s }
    }
}

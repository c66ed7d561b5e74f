/*
 * Reasons that block duty, each with a wire name; fromWire returns the entry whose name matches,
 * or null for null or unknown input.
 */
package com.welraro.duty

/** سبب منع الدوام، و[wire] اسمه السلكيّ. */
enum class BlockReason(val wire: String) {
    /** إذن الموقع ناقص. */
    PERMISSION("permission"),
    /** خدمة الموقع مُعطّلة. */
    LOCATION_OFF("location_off"),
    /** النظام لم يسمح بتشغيل الخدمة الأماميّة. */
    FGS_NOT_ALLOWED("fgs_not_allowed"),
    /** التطبيق مقيّد في الخلفيّة. */
    BG_RESTRICTED("bg_restricted"),
    ;

    companion object {
        fun fromWire(s: String?): BlockReason? = entries.firstOrNull { it.wire == s }
    }
}

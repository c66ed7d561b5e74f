/*
 * Carries a partial session change as optional fields: applyTo folds the set ones onto a
 * SessionConfig, and toJson/fromJson move the patch across JSON, writing only present keys so an
 * absent key means "leave unchanged". setsOrderNumber separates "clear the order number" from
 * "don't touch it", which a null orderNumber alone can't express.
 */
package com.welraro.duty

import org.json.JSONObject

/**
 * A partial change to a session. Only the fields set here are applied.
 */
data class UpdatePatch(
    val carrying: Boolean? = null,
    val setsOrderNumber: Boolean = false,
    val orderNumber: Long? = null,
    val language: Language? = null,
    val syncNow: Boolean = false,
    val suppressBubbleMs: Long? = null,
) {
    fun applyTo(s: SessionConfig): SessionConfig {
        var out = s
        if (carrying != null) {
            // Turning carrying off also drops the order number; turning it on keeps the current
            // one.
            out = out.copy(carrying = carrying, orderNumber = if (carrying) out.orderNumber else null)
        }
        if (setsOrderNumber) {
            // Runs after the carrying step, so it wins: zero or negative numbers, such as 0 or -5,
            // become null.
            out = out.copy(orderNumber = orderNumber?.takeIf { it > 0 })
        }
        if (language != null) out = out.copy(lang = language)
        return out
    }

    fun toJson(): JSONObject = JSONObject().apply {
        carrying?.let { put("carrying", it) }
        // JSON null marks an explicit clear; fromJson reads it back as setsOrderNumber true
        // because it tests has().
        if (setsOrderNumber) put("orderNumber", orderNumber ?: JSONObject.NULL)
        language?.let { put("language", it.wire) }
        if (syncNow) put("syncNow", true)
        suppressBubbleMs?.let { put("suppressBubbleMs", it) }
    }

    companion object {
        fun fromJson(o: JSONObject?): UpdatePatch {
            if (o == null) return UpdatePatch()
            return UpdatePatch(
                carrying = o.optBoolOrNull("carrying"),
                setsOrderNumber = o.has("orderNumber"),
                orderNumber = o.optLongOrNull("orderNumber"),
                language = o.optStringOrNull("language")?.let { Language.fromWire(it) },
                syncNow = o.optBoolOrNull("syncNow") ?: false,
                suppressBubbleMs = o.optLongOrNull("suppressBubbleMs"),
            )
        }

        fun fromMap(m: Map<String, Any?>?): UpdatePatch = fromJson(
            m?.toJsonObject()
        )
    }
}

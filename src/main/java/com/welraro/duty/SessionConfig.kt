/*
 * Holds one duty session: the connection the service syncs through, the duty's identity and
 * sequence, what the courier carries, the language and the server's tuning values. fromJson
 * rejects a session without its connection, duty id or sequence; fromMap routes a map through the
 * same path, and toJson writes back exactly the keys fromJson reads.
 */
package com.welraro.duty

import org.json.JSONObject

/**
 * A duty session. [url] is the server base (https), [apikey] the `apikey` header value and [key]
 * the duty key sent as `p_key`.
 */
data class SessionConfig(
    val url: String,
    val apikey: String,
    val key: String,
    val dutyId: String,
    val seq: Long,
    val carrying: Boolean = false,
    val orderNumber: Long? = null,
    val lang: Language = Language.AR,
    val cfg: ServerCfg = ServerCfg.DEFAULT,
) {
    /**
     * putOpt leaves orderNumber out when it is null; the language is written as its wire string.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("url", url)
            .put("apikey", apikey)
            .put("key", key)
            .put("dutyId", dutyId)
            .put("seq", seq)
            .put("carrying", carrying)
            .putOpt("orderNumber", orderNumber)
            .put("language", lang.wire)
            .put("cfg", cfg.toJson())

    companion object {
        /**
         * Null if [o] is null, if url, apikey, key or dutyId is missing or blank, or if seq is
         * missing. Other keys, such as the store's blocked and backoff, are ignored.
         */
        fun fromJson(o: JSONObject?): SessionConfig? {
            if (o == null) return null
            fun text(key: String): String? = o.optStringOrNull(key)?.takeIf { it.isNotBlank() }
            return SessionConfig(
                url = text("url") ?: return null,
                apikey = text("apikey") ?: return null,
                key = text("key") ?: return null,
                dutyId = text("dutyId") ?: return null,
                seq = o.optLongOrNull("seq") ?: return null,
                carrying = o.optBoolOrNull("carrying") ?: false,
                // Zero or negative numbers become null.
                orderNumber = o.optLongOrNull("orderNumber")?.takeIf { it > 0 },
                lang = Language.fromWire(o.optStringOrNull("language")),
                cfg = ServerCfg.fromJson(o.optObjectOrNull("cfg")),
            )
        }

        /** Parse a JS config map; null means an invalid config. */
        fun fromMap(m: Map<String, Any?>?): SessionConfig? = fromJson(
            m?.toJsonObject()
        )
    }
}

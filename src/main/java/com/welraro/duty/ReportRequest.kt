/*
 * Moves a report request between JSON and Kotlin. fromJson parses and bounds each field. fromMap
 * converts a map, stamps the id and reuses fromJson. toJson writes the values back. A missing id
 * rejects the whole request; other missing fields fall back to zero, null or false.
 */
package com.welraro.duty

import org.json.JSONObject

/**
 * Report request. Wire form is camelCase, optionals omitted.
 *
 * Every field is bounded at [fromJson]:
 *
 *  - [maxAgeMs]: at least 0.
 *  - [timeoutMs]: clamped to `[0, MAX_TIMEOUT_MS]`.
 *  - [maxAccuracyM]: kept only when positive.
 */
data class ReportRequest(
    val id: Long,
    val maxAgeMs: Long,
    val timeoutMs: Long,
    val maxAccuracyM: Double? = null,
    val fresh: Boolean = false,
) {
    /**
     * putOpt leaves maxAccuracyM out when it is null, but fresh is always written, even when
     * false.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("maxAgeMs", maxAgeMs)
            .put("timeoutMs", timeoutMs)
            .putOpt("maxAccuracyM", maxAccuracyM)
            .put("fresh", fresh)

    companion object {
        // Upper bound on a request's timeout.
        const val MAX_TIMEOUT_MS = 60_000L

        /** Parse a camelCase JSON request; null if [o] is null or `id` is missing. */
        fun fromJson(o: JSONObject?): ReportRequest? =
            o?.let {
                // The return exits fromJson itself, so a request without an id yields null rather
                // than defaults.
                val id = it.optLongOrNull("id") ?: return null
                // Example: timeoutMs 90000 becomes 60000, maxAgeMs -5 becomes 0, and maxAccuracyM
                // 0 becomes null.
                ReportRequest(
                    id = id,
                    maxAgeMs = (it.optLongOrNull("maxAgeMs") ?: 0L).coerceAtLeast(0L),
                    timeoutMs = (it.optLongOrNull("timeoutMs") ?: 0L).coerceIn(0L, MAX_TIMEOUT_MS),
                    maxAccuracyM = it.optDoubleOrNull("maxAccuracyM")?.takeIf { v -> v > 0 },
                    fresh = it.optBoolOrNull("fresh") ?: false,
                )
            }

        /**
         * Parse a report map under the given [id]. The same [fromJson] gate applies.
         */
        fun fromMap(
            id: Long,
            m: Map<String, Any?>?,
        ): ReportRequest? =
            fromJson(
                m?.toJsonObject()?.put("id", id),
            )
    }
}

/*
 * Describes the duty status as one immutable value and moves it to and from the JSON status blob.
 * toJson turns elapsed-clock times into wall-clock times at write time using the current readings
 * of both clocks. jsFromJson goes the other way for the page: it reads the blob back into a plain
 * map, fills defaults for missing keys and normalises enum fields through their wire strings.
 */
package com.welraro.duty

import org.json.JSONArray
import org.json.JSONObject

/**
 * The view behind the status blob the page reads.
 *
 * [toJson] produces the blob. [jsFromJson] parses that blob back.
 */
data class StatusView(
    val state: StatusState,
    val dutyId: String? = null,
    val seq: Long? = null,
    val carrying: Boolean = false,
    val available: Boolean? = null,
    val orderNumber: Long? = null,
    val lastSyncElapsed: Long? = null,
    val lastSyncOk: Boolean = false,
    val failures: Int = 0,
    val lastFix: Fix? = null,
    val problems: List<Problem> = emptyList(),
    val blocked: BlockReason? = null,
) {
    /**
     * Callers pass both clocks read at the same moment, and the blob stores only the resulting
     * wall times. For example, nowWallMs 1,000,000, nowElapsedMs 5,000 and lastSyncElapsed 3,000
     * give lastSyncAt 998,000.
     */
    fun toJson(
        nowElapsedMs: Long,
        nowWallMs: Long,
        queued: Int,
        serviceStartedAtWallMs: Long?,
    ): JSONObject {
        // Converts an elapsed-clock time to a wall-clock time.
        fun wallAt(elapsedMs: Long?): Long? =
            elapsedMs?.let { nowWallMs - (nowElapsedMs - it) }
        // Absent optional values are written as JSONObject.NULL, so every key is always present in
        // the blob. lastFix gets an extra "at" wall time derived from its own elapsedMs.
        return JSONObject()
            .put("state", state.wire)
            .put("dutyId", dutyId ?: JSONObject.NULL)
            .put("seq", seq ?: JSONObject.NULL)
            .put("carrying", carrying)
            .put("available", available ?: JSONObject.NULL)
            .put("orderNumber", orderNumber ?: JSONObject.NULL)
            .put("lastSyncAt", wallAt(lastSyncElapsed) ?: JSONObject.NULL)
            .put("lastSyncOk", lastSyncOk)
            .put("failures", failures)
            .put("queued", queued)
            .put("lastFix", lastFix?.toJson()?.put("at", wallAt(lastFix.elapsedMs)) ?: JSONObject.NULL)
            .put("problems", JSONArray(problems.map { it.wire }))
            .put("blocked", blocked?.wire ?: JSONObject.NULL)
            .put("serviceStartedAt", serviceStartedAtWallMs ?: JSONObject.NULL)
    }

    companion object {
        /**
         * Every field except state keeps its default: no duty, not carrying, zero failures, no
         * problems and no block reason.
         */
        val OFF = StatusView(state = StatusState.OFF)

        /**
         * Parse a status blob into the map shape the page expects. Unknown states
         * fall back to OFF; unknown problems and block reasons are dropped.
         */
        fun jsFromJson(
            o: JSONObject?,
            nowElapsedMs: Long,
        ): Map<String, Any?> {
            // A missing lastFix key and a null o both leave fixJson null.
            val fixJson = o?.optObjectOrNull("lastFix")
            // Only the parsed fix decides whether lastFix appears at all, and it is rebuilt
            // relative to nowElapsedMs.
            val lastFix = Fix.fromJson(fixJson)?.toJs(nowElapsedMs)?.let { js ->
                val at = fixJson?.optLongOrNull("at")
                // This reads the wall time stored by toJson, and the map plus replaces any "at"
                // key that toJs produced.
                js + ("at" to at?.toDouble())
            }
            // Each element is read with optString(i, null) and passed through Problem.fromWire.
            // Entries it rejects are skipped, and a missing array yields an empty list.
            val problems = o
                ?.optArrayOrNull("problems")
                ?.let { array ->
                    (0 until array.length()).mapNotNull { i -> Problem.fromWire(array.optString(i, null))?.wire }
                } ?: emptyList()
            // The state is matched by exact wire string against StatusState.entries, so a missing
            // key or a null o also ends up as OFF.
            val state = o?.optStringOrNull("state")?.let { wire ->
                StatusState.entries.firstOrNull { it.wire == wire }?.wire
            } ?: StatusState.OFF.wire
            // All numbers are returned as Double. Missing booleans become false, and missing
            // failures and queued counts become 0.
            return mapOf(
                "state" to state,
                "dutyId" to o?.optStringOrNull("dutyId"),
                "seq" to o?.optLongOrNull("seq")?.toDouble(),
                "carrying" to (o?.optBoolOrNull("carrying") ?: false),
                "available" to o?.optBoolOrNull("available"),
                "orderNumber" to o?.optLongOrNull("orderNumber")?.toDouble(),
                "lastSyncAt" to o?.optLongOrNull("lastSyncAt")?.toDouble(),
                "lastSyncOk" to (o?.optBoolOrNull("lastSyncOk") ?: false),
                "failures" to (o?.optLongOrNull("failures") ?: 0L).toDouble(),
                "queued" to (o?.optLongOrNull("queued") ?: 0L).toDouble(),
                "lastFix" to lastFix,
                "problems" to problems,
                "blocked" to o?.optStringOrNull("blocked")?.let { BlockReason.fromWire(it) }?.wire,
                "serviceStartedAt" to o?.optLongOrNull("serviceStartedAt")?.toDouble(),
            )
        }
    }
}

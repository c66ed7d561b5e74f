/*
 * Holds the duty tuning values the server sends and converts them to and from JSON. fromJson
 * treats each key separately. A missing key keeps the caller's base value. A present key is
 * parsed, then clamped or checked against its allowed set. A value that cannot be parsed, or is
 * not allowed, falls back to DEFAULT rather than to base. fromMap routes a map through the same
 * path, so every way in applies one set of rules.
 */
package com.welraro.duty

import org.json.JSONObject

/**
 * Duty tuning values as sent by the server. [fromJson] clamps every numeric
 * field to its accepted range and restricts each accuracy to the levels its
 * priority may take.
 */
data class ServerCfg(
    val tickOrderS: Int = 10,
    val tickMovingS: Int = 15,
    val tickIdleS: Int = 25,
    val tickIdleDarkS: Int = 60,
    val fixMovingMs: Long = 10_000,
    val fixIdleMs: Long = 30_000,
    val stillAfterS: Int = 180,
    val prioMoving: Accuracy = Accuracy.BALANCED,
    val prioStill: Accuracy = Accuracy.BALANCED,
    val wakelock: WakePolicy = WakePolicy.IDLE,
    val keepAppWarm: Boolean = true,
    val maxAccuracyM: Int = 500,
) {
    /**
     * Numbers are written as they are, and the accuracies and wake policy are written as their
     * wire strings. The key names are the same ones fromJson looks up.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("tick_order_s", tickOrderS)
        .put("tick_moving_s", tickMovingS)
        .put("tick_idle_s", tickIdleS)
        .put("tick_idle_dark_s", tickIdleDarkS)
        .put("fix_moving_ms", fixMovingMs)
        .put("fix_idle_ms", fixIdleMs)
        .put("still_after_s", stillAfterS)
        .put("prio_moving", prioMoving.wire)
        .put("prio_still", prioStill.wire)
        .put("wakelock", wakelock.wire)
        .put("keep_app_warm", keepAppWarm)
        .put("max_accuracy_m", maxAccuracyM)

    companion object {
        // All defaults. It serves as base when the caller gives none, and as the fallback for any
        // present but unusable value, so the two roles differ only when a caller passes its own
        // base.
        val DEFAULT = ServerCfg()

        // Accepted ranges; out-of-range values are clamped.
        private val TICK_ORDER_S = 5..120
        // Values are clamped, not rejected: a tick_moving_s of 500 becomes 120, and one of 1
        // becomes 5.
        private val TICK_MOVING_S = 5..120
        // tick_idle_dark_s is clamped to this same range, so it is also capped at 300 even though
        // its default is 60.
        private val TICK_IDLE_S = 5..300
        private val FIX_MOVING_MS = 1_000L..120_000L
        private val FIX_IDLE_MS = 1_000L..600_000L
        private val STILL_AFTER_S = 30..3_600
        private val MAX_ACCURACY_M = 20..5_000

        // Accuracy levels each priority may take.
        private val PRIO_MOVING = setOf(Accuracy.HIGH, Accuracy.BALANCED)
        // A still priority that parses to HIGH is outside this set, so it becomes the default
        // BALANCED. In the same way, LOW_POWER is refused for the moving priority.
        private val PRIO_STILL = setOf(Accuracy.BALANCED, Accuracy.LOW_POWER)

        /**
         * Absent keys keep the value from [base]; present but unusable values
         * fall back to [DEFAULT].
         */
        fun fromJson(json: JSONObject?, base: ServerCfg = DEFAULT): ServerCfg {
            // base is returned as it is, without any clamping.
            if (json == null) return base
            // The value is read as a Long and clamped in Long before it is narrowed. A huge number
            // such as 10_000_000_000 therefore lands on the top of the range instead of wrapping
            // when it is converted to Int.
            fun int(key: String, baseValue: Int, default: Int, range: IntRange): Int =
                when {
                    // Only presence is tested here, so a value taken from base this way is not
                    // clamped again.
                    !json.has(key) -> baseValue
                    else -> json.optLongOrNull(key)?.coerceIn(range.first.toLong(), range.last.toLong())?.toInt()
                        ?: default
                }
            fun long(key: String, baseValue: Long, default: Long, range: LongRange): Long =
                when {
                    !json.has(key) -> baseValue
                    else -> json.optLongOrNull(key)?.coerceIn(range) ?: default
                }
            // The parsed level must also be in allowed. An unknown string and a known but
            // disallowed level both give default.
            fun acc(key: String, baseValue: Accuracy, default: Accuracy, allowed: Set<Accuracy>): Accuracy =
                when {
                    !json.has(key) -> baseValue
                    else -> Accuracy.fromWire(json.optStringOrNull(key))?.takeIf { it in allowed } ?: default
                }
            return ServerCfg(
                tickOrderS = int("tick_order_s", base.tickOrderS, DEFAULT.tickOrderS, TICK_ORDER_S),
                tickMovingS = int("tick_moving_s", base.tickMovingS, DEFAULT.tickMovingS, TICK_MOVING_S),
                tickIdleS = int("tick_idle_s", base.tickIdleS, DEFAULT.tickIdleS, TICK_IDLE_S),
                tickIdleDarkS = int("tick_idle_dark_s", base.tickIdleDarkS, DEFAULT.tickIdleDarkS, TICK_IDLE_S),
                fixMovingMs = long("fix_moving_ms", base.fixMovingMs, DEFAULT.fixMovingMs, FIX_MOVING_MS),
                fixIdleMs = long("fix_idle_ms", base.fixIdleMs, DEFAULT.fixIdleMs, FIX_IDLE_MS),
                stillAfterS = int("still_after_s", base.stillAfterS, DEFAULT.stillAfterS, STILL_AFTER_S),
                prioMoving = acc("prio_moving", base.prioMoving, DEFAULT.prioMoving, PRIO_MOVING),
                prioStill = acc("prio_still", base.prioStill, DEFAULT.prioStill, PRIO_STILL),
                wakelock = when {
                    // An absent key keeps the base value; a present but unrecognised
                    // value falls back to the default.
                    !json.has("wakelock") -> base.wakelock
                    else -> WakePolicy.fromWire(json.optStringOrNull("wakelock")) ?: DEFAULT.wakelock
                },
                keepAppWarm = when {
                    // A present key whose value optBoolOrNull cannot read gives DEFAULT's true,
                    // not base's value.
                    !json.has("keep_app_warm") -> base.keepAppWarm
                    else -> json.optBoolOrNull("keep_app_warm") ?: DEFAULT.keepAppWarm
                },
                maxAccuracyM = int("max_accuracy_m", base.maxAccuracyM, DEFAULT.maxAccuracyM, MAX_ACCURACY_M),
            )
        }

        // The map is first turned into a JSONObject, so its entries follow exactly the fromJson
        // rules.
        fun fromMap(m: Map<String, Any?>?, base: ServerCfg = DEFAULT): ServerCfg {
            if (m == null) return base
            return fromJson(m.toJsonObject(), base)
        }
    }
}

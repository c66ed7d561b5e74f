/*
 * Typed, null-returning readers over `JSONObject` and plain maps, plus a map-to-JSON converter. A
 * missing, JSON-null or wrongly typed value gives null instead of a default. All integer readers
 * go through `wholeOrNull`, which accepts only values exactly representable as whole numbers.
 */
package com.welraro.duty

import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

// ===== Typed-access helpers ==========================================================================

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else opt(key) as? String

internal fun JSONObject.optBoolOrNull(key: String): Boolean? =
    if (isNull(key)) null else opt(key) as? Boolean

/**
 * NaN and infinite values come back as null, not as the number.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key)) null else (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

/** Whole numbers only: a numeric string or a fractional value yields null. */
internal fun JSONObject.optLongOrNull(key: String): Long? =
    if (isNull(key)) null else wholeOrNull(opt(key))

/**
 * Out-of-range values give null instead of wrapping, so 3000000000 yields null.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    optLongOrNull(key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

internal fun JSONObject.optObjectOrNull(key: String): JSONObject? =
    if (isNull(key)) null else opt(key) as? JSONObject

internal fun JSONObject.optArrayOrNull(key: String): JSONArray? =
    if (isNull(key)) null else opt(key) as? JSONArray

/**
 * Unlike the JSON readers, there is no JSON-null check. A missing key or null value fails the
 * number test and yields null.
 */
internal fun Map<String, *>.longOrNull(key: String): Long? = wholeOrNull(get(key))

internal fun Map<String, *>.doubleOrNull(key: String): Double? =
    (get(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

/** Largest integer magnitude up to which a double represents every integer exactly. */
private const val MAX_SAFE_WHOLE = 9_007_199_254_740_991.0

/**
 * Integer-valued numbers only: a fractional value, a non-finite value, or a magnitude beyond
 * the exact-integer range yields null — never a saturated or rounded lookalike value.
 */
private fun wholeOrNull(v: Any?): Long? {
    // `Int` and `Long` return as-is, so a `Long` above 2^53 keeps its exact value and skips the
    // double-range check below.
    if (v is Int) return v.toLong()
    if (v is Long) return v
    val d = (v as? Number)?.toDouble() ?: return null
    // 2.5 gives null, 3.0 gives 3, and 1e16 gives null for exceeding `MAX_SAFE_WHOLE`.
    if (!d.isFinite() || d != kotlin.math.round(d) || kotlin.math.abs(d) > MAX_SAFE_WHOLE) return null
    return d.roundToLong()
}

/** Converts the map, nested maps and lists included, to a JSONObject. */
internal fun Map<String, *>.toJsonObject(): JSONObject = JSONObject().also { out ->
    entries.forEach { (k, v) ->
        out.put(
            k,
            when (v) {
                // `JSONObject.NULL` keeps the key present with an explicit null. Lists go straight
                // to the `JSONArray` constructor and are not recursed here.
                null -> JSONObject.NULL
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") (v as Map<String, *>).toJsonObject()
                is List<*> -> JSONArray(v)
                else -> v
            },
        )
    }
}

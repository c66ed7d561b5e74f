/*
 * Turns a BeatSnapshot into the org.json request body for a beat sync, and builds the matching
 * User-Agent string. build wraps beat, which writes the fixed fields, then each optional section
 * only when its snapshot part is non-null, then starts, and the exits last. Exits are first capped
 * per group by orderedExits, then shrunk by fitExits against whatever remains of MAX_BEAT_BYTES
 * once the object built so far is measured. Free-text fields are cut to the MAX_ lengths, and
 * doubles are rounded or dropped when non-finite, so every value can be serialized.
 */
package com.welraro.duty.net

import com.welraro.duty.Problem
import com.welraro.duty.QueuedFix
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Builds the JSON body of a beat sync: the key plus the beat object. Pure JSON, no Android deps.
 */
object SyncBody {

    // UTF-8 byte budget for the whole beat object; exits are trimmed to stay under it.
    const val MAX_BEAT_BYTES = 28_000

    /**
     * Per-group caps applied by orderedExits, so at most 10 exits reach fitExits.
     */
    const val MAX_MAIN_EXITS = 3
    const val MAX_DUTY_EXITS = 7

    /**
     * Character caps for free-text fields; take keeps the start, except process, which uses
     * takeLast.
     */
    const val MAX_PROCESS = 80
    const val MAX_DESC = 300
    const val MAX_CRASH = 2_000
    const val MAX_NAME = 40
    const val MAX_SHORT = 64

    /** The whole request body: `{ "p_key": key, "p_beat": <beat object> }`. */
    fun build(key: String, snapshot: BeatSnapshot): JSONObject =
        JSONObject()
            .put("p_key", key)
            .put("p_beat", beat(snapshot))

    /** The beat object. Exits are added last and trimmed so the whole object fits [MAX_BEAT_BYTES]. */
    fun beat(s: BeatSnapshot): JSONObject {
        // Negative uptime and queue counts are clamped to zero, and only the first 16 problems are
        // sent.
        val o = JSONObject()
            .put("v", 2)
            .put("device_id", s.deviceId)
            .put("app", s.app)
            .put("lang", s.lang.wire)
            .put("sent_ms", s.sentMs)
            .put("up_s", s.upS.coerceAtLeast(0L))
            .put("mode", s.mode.wire)
            .put("queued", s.queued.coerceAtLeast(0))
            // Non-finite coordinates can't be represented in JSON, so they are skipped.
            .put("fixes", JSONArray(
                s.fixes.filter { it.lat.isFinite() && it.lng.isFinite() }
                    .map { fix(it, s.nowElapsedMs) },
            ))
            .put("problems", JSONArray(s.problems.take(Problem.MAX_SENT).map { it.wire }))

        // Each optional section is omitted entirely when its snapshot part is null, rather than
        // written as JSON null.
        s.boot?.let { o.put("boot", it) }
        s.fix?.let { o.put("fix", fixInfo(it)) }
        s.power?.let { o.put("power", power(it)) }
        s.loc?.let { o.put("loc", loc(it)) }
        s.net?.let { o.put("net", net(it)) }
        s.ui?.let { o.put("ui", ui(it)) }
        s.diagnostics.dev?.let { o.put("dev", dev(it)) }

        // An empty starts list leaves the member out; starts are already in o when the exit budget
        // is measured, so they reduce the space left for exits.
        if (s.diagnostics.starts.isNotEmpty())
            o.put("starts", JSONArray(s.diagnostics.starts.map { start(it) }))

        // Exits get whatever is left of the byte budget once everything else is in.
        val exits = fitExits(orderedExits(s.diagnostics.exits), MAX_BEAT_BYTES - utf8Size(o))
        // With no exits left, the member is omitted, so the EXITS_MEMBER_BYTES reserved for it are
        // not spent.
        if (exits.isNotEmpty()) o.put("exits", JSONArray(exits.map { exit(it) }))
        return o
    }

    /**
     * Shrinks [exits] until the `exits` member fits [budgetBytes]: crash texts are dropped first,
     * walking back from the last entry, then whole entries are removed from the end.
     */
    fun fitExits(exits: List<ExitInfo>, budgetBytes: Int): List<ExitInfo> {
        // Works on a copy, so the caller's list is never changed.
        val kept = exits.toMutableList()
        var i = kept.lastIndex
        // Crash texts are cleared one entry at a time from the end, and the size is re-measured
        // after each step, so earlier entries keep their crash text whenever that fits. For
        // example, with three crashing entries and a fit after two clears, only the first entry
        // keeps its crash text.
        while (i >= 0 && exitsSize(kept) > budgetBytes) {
            if (kept[i].crash != null) kept[i] = kept[i].copy(crash = null)
            i--
        }
        // Runs only if the list is still too large with no crash texts; it drops the
        // newest-ordered entries, the last of which are main exits.
        while (kept.isNotEmpty() && exitsSize(kept) > budgetBytes) kept.removeAt(kept.lastIndex)
        return kept
    }

    // `"exits":` plus the separating comma: the bytes of the member on top of the array itself.
    private const val EXITS_MEMBER_BYTES = 9

    /**
     * Measures the serialized array as exit() would write it, so the truncation limits are
     * included in the count.
     */
    private fun exitsSize(exits: List<ExitInfo>): Int =
        EXITS_MEMBER_BYTES + utf8Size(JSONArray(exits.map { exit(it) }))

    /** UTF-8 size of a JSON value's serialized text; the budget is in bytes, not chars. */
    fun utf8Size(json: Any): Int = json.toString().toByteArray(Charsets.UTF_8).size

    /** A double fit for JSON: finite only; null otherwise so it is omitted. */
    fun num(v: Double?): Double? = v?.takeIf { it.isFinite() }

    /**
     * `User-Agent` value: the app, the first characters of the device id, the API level, and the
     * model. The model is kept to printable ASCII with parens and semicolons stripped, so it cannot
     * break the header's structure.
     */
    fun userAgent(app: Long, deviceId: String, sdk: Int, model: String?): String {
        // Keeps printable ASCII (space to tilde) except parens and semicolons, then trims and caps
        // it at MAX_NAME; a model made only of removed characters falls back to unknown.
        val mdl = (model ?: "unknown").filter {
            it.code in 0x20..0x7e && it != '(' && it != ')' && it != ';'
        }.trim().take(MAX_NAME)
        val dev = deviceId.take(8)
        return "WelraroDuty/2 (app=$app; dev=$dev; sdk=$sdk; ${mdl.ifEmpty { "unknown" }})"
    }

    /**
     * Duty exits first (up to [MAX_DUTY_EXITS]), then the other exits (up to [MAX_MAIN_EXITS]),
     * each group keeping the order of [exits].
     */
    fun orderedExits(exits: List<ExitInfo>): List<ExitInfo> {
        // Both filters keep the input order, so take keeps the earliest entries of each group.
        val duty = exits.filter { it.isDuty }
        val main = exits.filterNot { it.isDuty }
        return duty.take(MAX_DUTY_EXITS) + main.take(MAX_MAIN_EXITS)
    }

    /**
     * Coordinates are rounded to 6 decimals, and accuracy, speed and bearing to 1; the latter are
     * left out when null or non-finite. The now flag is written only when true.
     */
    private fun fix(f: QueuedFix, nowElapsedMs: Long): JSONObject =
        JSONObject()
            .put("i", f.id)
            .put("lat", round(f.lat, 6))
            .put("lng", round(f.lng, 6))
            .put("age_ms", f.ageMs(nowElapsedMs))
            .let { putNum(it, "acc", f.accuracyM, 1) }
            .let { putNum(it, "spd", f.speedMps, 1) }
            .let { putNum(it, "brg", f.bearingDeg, 1) }
            .put("prov", f.provider.wire)
            .put("mock", f.mock)
            .also { if (f.now) it.put("now", true) }

    /**
     * putOpt skips null values, so any field the FixInfo lacks is simply absent.
     */
    private fun fixInfo(f: FixInfo): JSONObject =
        JSONObject()
            .putOpt("age_ms", f.ageMs?.coerceAtLeast(0L))
            .let { putNum(it, "acc", f.accuracyM, 1) }
            .putOpt("prov", f.provider?.wire)
            .put("avail", f.available)

    private fun power(p: PowerInfo): JSONObject =
        JSONObject()
            .putOpt("pct", p.pct)
            .putOpt("chg", p.charging)
            .putOpt("save", p.save)
            .putOpt("loc_mode", p.locMode)
            .putOpt("idle", p.idle)
            .putOpt("light_idle", p.lightIdle)
            .putOpt("exempt", p.exempt)
            .putOpt("restricted", p.restricted)
            .putOpt("bucket", p.bucket)
            .putOpt("wake", p.wake?.wire)
            .putOpt("held", p.held)

    private fun loc(l: LocInfo): JSONObject =
        JSONObject()
            .putOpt("on", l.on)
            .putOpt("gps", l.gps)
            .putOpt("net", l.net)
            .putOpt("perm", l.perm?.take(MAX_NAME))
            .putOpt("bg", l.background)

    private fun net(n: NetInfo): JSONObject =
        JSONObject()
            .putOpt("type", n.type?.take(MAX_NAME))
            .putOpt("validated", n.validated)
            .putOpt("saver", n.saver)
            .putOpt("offline_s", n.offlineS?.coerceAtLeast(0L))
            .putOpt("dns_ms", n.dnsMs?.coerceAtLeast(0L))

    private fun ui(u: UiInfo): JSONObject =
        JSONObject()
            .putOpt("notif", u.notif)
            .putOpt("offers_ch", u.offersCh)
            .putOpt("duty_ch", u.dutyCh)
            .putOpt("alerts_ch", u.alertsCh)
            .putOpt("overlay", u.overlay)
            .putOpt("visible", u.visible)
            .putOpt("interactive", u.interactive)
            .putOpt("low_ram", u.lowRam)

    private fun dev(d: DevInfo): JSONObject =
        JSONObject()
            .putOpt("maker", d.maker?.take(MAX_SHORT))
            .putOpt("brand", d.brand?.take(MAX_SHORT))
            .putOpt("model", d.model?.take(MAX_SHORT))
            .putOpt("sdk", d.sdk)
            .putOpt("rom", d.rom?.take(MAX_NAME))
            .putOpt("gms", d.gms)

    /**
     * ago_ms is clamped at zero; text fields are truncated, and crash is capped at MAX_CRASH
     * before fitExits may drop it altogether.
     */
    private fun exit(e: ExitInfo): JSONObject =
        JSONObject()
            .put("ts", e.ts)
            .put("pid", e.pid)
            .put("ago_ms", e.agoMs.coerceAtLeast(0L))
            .put("reason", e.reason)
            .putOpt("name", e.name?.take(MAX_NAME))
            .putOpt("status", e.status)
            .putOpt("imp", e.importance)
            .putOpt("process", e.process?.takeLast(MAX_PROCESS))
            .putOpt("desc", e.description?.take(MAX_DESC))
            .putOpt("on_duty", e.onDuty)
            .putOpt("crash", e.crash?.take(MAX_CRASH))

    private fun start(s: StartInfo): JSONObject =
        JSONObject()
            .put("ago_ms", s.agoMs.coerceAtLeast(0L))
            .put("reason", s.reason)
            .putOpt("name", s.name?.take(MAX_NAME))
            .putOpt("forced_stop", s.forcedStop)

    /**
     * A null or non-finite value leaves the object unchanged, so the key is omitted.
     */
    private fun putNum(o: JSONObject, key: String, v: Double?, decimals: Int): JSONObject =
        num(v)?.let { o.put(key, round(it, decimals)) } ?: o

    /**
     * f becomes 10^decimals; for example, 12.3456789 with 6 decimals gives 12345678.9, which
     * rounds to 12345679, so the result is 12.345679. Callers pass only finite values.
     */
    private fun round(v: Double, decimals: Int): Double {
        var f = 1.0
        repeat(decimals) { f *= 10.0 }
        return (v * f).roundToLong() / f
    }
}

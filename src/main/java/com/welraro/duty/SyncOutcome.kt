/*
 * Turns one sync exchange into a single SyncOutcome value: classify takes the HTTP status and raw
 * body, while failure covers thrown transport errors. The body is parsed leniently first, so a
 * JSON error code can decide the result before the status does. Status checks come next, and only
 * a 200 with a JSON object reaches classifyBody, which picks a variant from the keys present. A
 * successful body becomes a SyncReply through toReply.
 */
package com.welraro.duty

import org.json.JSONException
import org.json.JSONObject

/**
 * The result of one sync round. Every reply from the server (and every transport error) maps to
 * exactly one of these variants.
 */
sealed interface SyncOutcome {
    /** A successful reply. */
    data class Ok(val reply: SyncReply) : SyncOutcome

    /** The server told the device to stop, for the given [reason]. */
    data class Stop(val reason: EndReason) : SyncOutcome

    /** Throttled — resend after [afterMs]. */
    data class Retry(val afterMs: Long) : SyncOutcome

    /** The server rejected the request and asked for it to be dropped rather than resent. */
    data object Drop : SyncOutcome

    /** A failure, classified by [kind] with an optional [detail]. */
    data class Fail(val kind: FailKind, val detail: String? = null) : SyncOutcome

    companion object {
        /**
         * Used when a too_fast reply has no retry_ms.
         */
        const val DEFAULT_RETRY_MS = 1_000L
        /**
         * Retry delays are clamped to 1..60000, so a retry_ms of 0 gives 1 and 120000 gives 60000.
         */
        const val MAX_RETRY_MS = 60_000L

        /**
         * Map a response `(httpCode, body)` to an outcome. A missing function or a 404 is MISSING,
         * 401/403 is AUTH, any other non-200 code or an unparseable body is NET; a 200 with a JSON
         * object is classified by its content.
         */
        fun classify(httpCode: Int, body: String?): SyncOutcome {
            // A null, blank or unparseable body yields null instead of throwing, so the status
            // checks below still run.
            val json = body?.takeIf { it.isNotBlank() }?.let {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    null
                }
            }
            // PGRST202 = PostgREST could not find the called function: the sync function is not deployed.
            if (json?.optStringOrNull("code") == "PGRST202") return Fail(FailKind.MISSING, "PGRST202")
            // Checked after the body code, so a 404 that also carries that code is reported with
            // the PGRST202 detail.
            if (httpCode == 404) return Fail(FailKind.MISSING, "http_404")
            if (httpCode == 401 || httpCode == 403) return Fail(FailKind.AUTH, "http_$httpCode")
            if (httpCode != 200) return Fail(FailKind.NET, "http_$httpCode")
            // Only a 200 reaches here, so a 200 with an unusable body becomes a malformed NET
            // failure rather than a reply.
            val o = json ?: return Fail(FailKind.NET, "malformed")
            return classifyBody(o)
        }

        /** A thrown transport error (no network / DNS / timeout). */
        fun failure(e: Throwable): Fail = Fail(FailKind.NET, e.javaClass.simpleName)

        /**
         * Branches are tried top to bottom, so "ok" true wins even when "stop" or "error" is also
         * present.
         */
        private fun classifyBody(o: JSONObject): SyncOutcome = when {
            o.optBoolOrNull("ok") == true -> Ok(o.toReply())
            // The non-null assertion holds because the same key was just checked.
            o.optStringOrNull("stop") != null -> Stop(EndReason.fromServer(o.optStringOrNull("stop")!!))
            o.optStringOrNull("error") == "too_fast" ->
                Retry((o.optLongOrNull("retry_ms") ?: DEFAULT_RETRY_MS).coerceIn(1L, MAX_RETRY_MS))
            // A rejected request is discarded only when the server marks it with "drop"; otherwise it is a failure.
            o.optStringOrNull("error") == "bad_request" -> {
                if (o.optBoolOrNull("drop") == true) Drop else Fail(FailKind.NET, "bad_request")
            }
            else -> Fail(FailKind.NET, "unknown_answer")
        }

        /**
         * Absent fields stay null, except carrying and applied, which default to false.
         */
        private fun JSONObject.toReply() = SyncReply(
            duty = optStringOrNull("duty"),
            available = optBoolOrNull("available"),
            carrying = optBoolOrNull("carrying") ?: false,
            orderNumber = optLongOrNull("order"),
            applied = optBoolOrNull("applied") ?: false,
            fixId = optLongOrNull("fix_id"),
            serverMs = optLongOrNull("server_ms"),
            cfg = optObjectOrNull("cfg")?.let { ServerCfg.fromJson(it) },
        )
    }
}

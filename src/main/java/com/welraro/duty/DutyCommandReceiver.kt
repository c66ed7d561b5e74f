/*
 * Handles command broadcasts sent through send(). Each command is offered to a live DutyService
 * first. When there is none, or the service refuses the command, stop and update fall back to the
 * stored duty through StoredDuty, while report requests are answered NOT_RUNNING. Stop and report
 * requests that carry a reply extra get their answer from here whenever the service does not
 * accept them.
 */
package com.welraro.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * Commands for the duty service, delivered as explicit broadcasts. A command for a service that is
 * not running is applied to the stored duty instead.
 */
class DutyCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext ?: context
        DutyService.prepareProcess(ctx)

        // Unlisted actions are ignored, and HELLO and REPOST do nothing when no live service
        // exists.
        val live = DutyService.instance?.takeIf { it.alive }
        when (intent.action) {
            ACTION_STOP -> stop(ctx, live, LocalStop.fromWire(intent.getStringExtra(EXTRA_REASON)), intent)
            ACTION_HELLO -> live?.hello()
            ACTION_UPDATE -> update(ctx, live, UpdatePatch.fromJson(jsonExtra(intent, EXTRA_PATCH)))
            // Fire and forget: there is no reply.
            ACTION_REPOST -> live?.repost()
            ACTION_VISIBILITY -> visibility(live, intent)
            ACTION_REPORT_NOW -> reportNow(live, intent)
        }
    }

    private fun update(ctx: Context, live: DutyService?, patch: UpdatePatch) {
        // A false result from command means refused and falls through to the stored-duty path, as
        // a missing service does.
        if (live != null && live.command(DutyEvent.Update(patch), null)) return
        // Not running: apply the patch to the stored duty.
        val duty = StoredDuty.patch(ctx, patch)

        // Publish the patched duty as not running, or "off" when none is stored.
        if (duty != null) StoredDuty.publishNotRunning(ctx, duty)
        else StoredDuty.publishOffIfStale(ctx)
    }

    private fun stop(ctx: Context, live: DutyService?, reason: LocalStop?, intent: Intent) {
        // A null reason becomes UNAVAILABLE.
        val reason = reason ?: LocalStop.UNAVAILABLE
        val reply = replyExtra(intent, EXTRA_REPLY)
        if (live != null && live.command(DutyEvent.Stop(reason), reply)) return

        // Not running: stop the stored duty and still answer, so a waiting caller is not left hanging.
        StoredDuty.stop(ctx, reason)
        reply?.let { answer(it, DONE) }
    }

    private fun visibility(live: DutyService?, intent: Intent) {
        // Without this check, a missing extra would be read as not visible.
        if (!intent.hasExtra(EXTRA_VISIBLE)) return
        val visible = intent.getBooleanExtra(EXTRA_VISIBLE, false)
        AppVisibility.noteFromMain(visible)
        live?.post(DutyEvent.Visibility(visible))
    }

    private fun reportNow(live: DutyService?, intent: Intent) {
        val reply = replyExtra(intent, EXTRA_REPLY)
        val request = ReportRequest.fromJson(jsonExtra(intent, EXTRA_REQUEST))

        // Not running, unparsable, or refused: answer NOT_RUNNING so the caller does not wait.
        if (request == null || live == null || !live.command(DutyEvent.ReportNow(request), reply)) {
            // Parse failures, a missing service and a refused command all give the same answer, so
            // the caller cannot tell them apart from this reply.
            reply?.let { answer(it, NOT_RUNNING) }
        }
    }

    /** Reads a JSON extra; null when it is missing or does not parse. */
    private fun jsonExtra(intent: Intent, key: String): JSONObject? {
        // A missing extra returns null silently; only malformed JSON is logged, by key.
        val raw = intent.getStringExtra(key) ?: return null
        return try {
            JSONObject(raw)
        } catch (_: JSONException) {
            DutyLog.w("command_extra", key)
            null
        }
    }

    companion object {
        const val ACTION_STOP = "com.welraro.duty.STOP"
        const val ACTION_HELLO = "com.welraro.duty.HELLO"
        const val ACTION_REPOST = "com.welraro.duty.REPOST"
        const val ACTION_REPORT_NOW = "com.welraro.duty.REPORT_NOW"
        const val ACTION_UPDATE = "com.welraro.duty.UPDATE"
        const val ACTION_VISIBILITY = "com.welraro.duty.VISIBILITY"
        const val EXTRA_REASON = "com.welraro.duty.reason"
        const val EXTRA_VISIBLE = "com.welraro.duty.visible"
        /** A [ReportRequest] serialized as JSON. */
        const val EXTRA_REQUEST = "com.welraro.duty.request"
        /** An update patch serialized as JSON. */
        const val EXTRA_PATCH = "com.welraro.duty.patch"
        const val EXTRA_REPLY = "com.welraro.duty.reply"

        internal val DONE = mapOf<String, Any>("ok" to true)
        /**
         * Built once. The Error branch of toJs ignores nowElapsedMs, so the 0 has no effect and
         * the map is ok false plus the NOT_RUNNING wire value.
         */
        internal val NOT_RUNNING = ReportResult.Error(ReportError.NOT_RUNNING).toJs(nowElapsedMs = 0)

        fun intent(ctx: Context, action: String): Intent =
            Intent(ctx, DutyCommandReceiver::class.java)
                .setAction(action)
                // Foreground priority, so the command is delivered promptly.
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)

        /** Sends [action] to this receiver; [fill] adds the extras. */
        fun send(ctx: Context, action: String, fill: Intent.() -> Unit = {}) {
            // sendBroadcast is asynchronous, so send returns before onReceive runs and yields no
            // result; answers come back only through a reply extra.
            ctx.sendBroadcast(intent(ctx, action).apply(fill))
        }
    }
}

/**
 * A [ReportResult] as a plain map for a reply.
 */
fun ReportResult.toJs(nowElapsedMs: Long): Map<String, Any> = when (this) {
    is ReportResult.Ok -> mapOf("ok" to true, "fix" to fix.toJs(nowElapsedMs), "applied" to applied)
    is ReportResult.Error -> mapOf("ok" to false, "error" to error.wire)
}

/**
 * The [ResultReceiver] carried under [key]; null when the extra is missing or of another type.
 */
fun replyExtra(intent: Intent, key: String): ResultReceiver? =
    if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(key, ResultReceiver::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Parcelable>(key) as? ResultReceiver
    }

/**
 * Sends [map] to [receiver] as JSON under [ServiceStarter.RESULT_JSON]; the result code is 0.
 */
fun answer(receiver: ResultReceiver, map: Map<String, Any?>) {
    receiver.send(0, Bundle().apply { putString(ServiceStarter.RESULT_JSON, map.toJsonObject().toString()) })
}

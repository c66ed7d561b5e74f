@file:JvmName("DutyCommandReceiverKt")

package com.welraro.duty

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver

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

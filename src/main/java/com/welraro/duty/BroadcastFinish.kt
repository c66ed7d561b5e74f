/*
 * Ensures a broadcast's PendingResult is finished exactly once. The result is finished either at
 * once through close, or later by whoever holds the callback returned by handOff. An 8-second
 * timeout on the main looper acts as a backstop. The done flag makes finish idempotent across the
 * timeout, the callback and close.
 */
package com.welraro.duty

import android.content.BroadcastReceiver
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * يُنهي [BroadcastReceiver.PendingResult] مرّة واحدة فقط.
 *
 *  - [handOff]: يسلّم الإنهاء لمن يكمل العمل، مع مهلة أمان تُنهيه بعد [TIMEOUT_MS].
 *  - [close]: يُنهي فوراً إن لم يُسلَّم.
 */
class BroadcastFinish(
    private val pending: BroadcastReceiver.PendingResult,
) {
    private var handedOff = false
    private val done = AtomicBoolean(false)
    private val timeout = Runnable { finish() }

    fun handOff(): () -> Unit {
        // Repeated handOff calls post no second timeout, and each call returns the same finish.
        if (!handedOff) {
            handedOff = true
            main.postDelayed(timeout, TIMEOUT_MS)
        }
        return ::finish
    }

    fun close() {
        // After a handoff this does nothing, leaving finish to the callback or the timeout.
        if (!handedOff) finish()
    }

    fun finish() {
        if (!done.compareAndSet(false, true)) return
        main.removeCallbacks(timeout)
        pending.finish()
    }

    companion object {
        /** مهلة الإنهاء القسريّ بعد التسليم. */
        const val TIMEOUT_MS = 8_000L
        private val main = Handler(Looper.getMainLooper())
    }
}

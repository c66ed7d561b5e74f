/*
 * Wraps an Expo promise so that resolve, reject and an optional timeout can race: an atomic flag
 * lets exactly one caller settle it. Claiming also removes the posted deadline runnable from the
 * handler, so the timeout cannot fire after an earlier settle.
 */
package com.welraro.duty.expo

import android.os.Handler
import com.welraro.duty.DutyLog
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settles a promise exactly once: the first resolve/reject claims it, every
 * later call is a no-op returning false.
 *
 * With a timeout, a deadline is posted on [handler] that resolves the promise
 * with the value of onTimeout (or null) unless it was settled first.
 */
internal class Once(
  private val promise: Promise,
  private val handler: Handler,
  timeoutMs: Long? = null,
  private val onTimeout: (() -> Any?)? = null,
) {
  private val done = AtomicBoolean(false)
  /**
   * Built during construction, so the countdown starts when the Once is created; a negative
   * timeout is clamped to zero and runs on the handler's next turn.
   */
  private val deadline = timeoutMs?.let {
    Runnable { resolve(onTimeout?.invoke()) }
      .also { r -> handler.postDelayed(r, it.coerceAtLeast(0)) }
  }

  val settled: Boolean get() = done.get()

  /** true = we resolved it / false = someone else was first. */
  fun resolve(value: Any?): Boolean {
    if (!claim()) return false
    try {
      promise.resolve(value)
    } catch (e: Exception) {
      // The value couldn't be delivered; settle with a rejection instead.
      DutyLog.e("promise_value", e)
      // Still returns true: the claim is spent, so the caller owns the outcome even though the
      // value became a rejection.
      rejectAfterFailedResolve(e)
    }
    return true
  }

  private fun rejectAfterFailedResolve(cause: Exception) {
    try {
      promise.reject(CODE_BAD_VALUE, cause.javaClass.simpleName, cause)
    } catch (e: Exception) {
      DutyLog.e("promise_reject", e)
    }
  }

  /** true = we rejected it / false = someone else was first. */
  fun reject(code: String, message: String?, cause: Throwable? = null): Boolean {
    if (!claim()) return false
    promise.reject(code, message, cause)
    return true
  }

  private fun claim(): Boolean {
    if (!done.compareAndSet(false, true)) return false
    deadline?.let(handler::removeCallbacks)
    return true
  }

  companion object {
    const val CODE_BAD_VALUE = "ERR_DUTY_VALUE"
  }
}

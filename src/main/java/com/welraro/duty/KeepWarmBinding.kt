/*
 * Tracks two flags: wanted is the caller's request, and bound mirrors whether a bindService call
 * is active. set and stop change the request, and hello retries a bind later. The connection
 * callbacks tear the binding down so that a later hello can restore it.
 */
package com.welraro.duty

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Holds a binding to [KeepWarmService] while keep-warm is wanted, so the
 * app's main process keeps a bound client. The binding is dropped on
 * disconnect, binding death, a null binding, or [stop].
 */
class KeepWarmBinding(private val ctx: Context) {

    private var bound = false

    /** Whether keep-warm is currently requested; lets [hello] re-bind. */
    private var wanted = false

    /**
     * Nothing is read from the binder; being connected is all that matters.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) =
            Unit
        override fun onServiceDisconnected(name: ComponentName?) =
            drop("disconnected")
        override fun onBindingDied(name: ComponentName?) =
            drop("died")
        override fun onNullBinding(name: ComponentName?) =
            drop("null_binding")
    }

    fun set(on: Boolean) {
        wanted = on
        if (!on) {
            unbind()
            return
        }
        // Only bind while the main process is running.
        if (!bound && mainAlive()) bind()
    }

    /** Re-binds if keep-warm is wanted but not currently bound. */
    fun hello() {
        // Unlike set, this does not check mainAlive first.
        if (wanted && !bound) bind()
    }

    fun stop() {
        wanted = false
        unbind()
    }

    private fun bind() {
        // bound takes bindService's result directly; on refusal, forget still unbinds so the
        // connection object is not left registered.
        bound = ctx.bindService(
            Intent(ctx, KeepWarmService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        if (!bound) {
            DutyLog.w("keep_warm", "bind refused")
            forget()
        }
    }

    private fun unbind() {
        if (!bound) return
        // Clearing bound first makes repeated drops or stops return early at the guard above.
        bound = false
        forget()
    }

    private fun drop(why: String) {
        DutyLog.i("keep_warm", why)
        unbind()
    }

    private fun forget() {
        try {
            ctx.unbindService(connection)
        } catch (_: IllegalArgumentException) {
            // Connection was not registered.
            DutyLog.w("keep_warm", "unbind: not registered")
        }
    }

    private fun mainAlive(): Boolean {
        // With no ActivityManager or no process list, the main process counts as not running, and
        // set will not bind.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        return am.runningAppProcesses
            ?.any { it.processName == ctx.packageName } == true
    }
}

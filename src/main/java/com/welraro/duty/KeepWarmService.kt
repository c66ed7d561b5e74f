/*
 * Every bind request gets the same Binder instance, created once per service object; the service
 * holds no other state.
 */
package com.welraro.duty

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Exposes nothing and does nothing; it only returns a plain binder so that
 * [KeepWarmBinding] has something to bind to.
 */
class KeepWarmService : Service() {
    private val binder: IBinder = Binder()
    override fun onBind(intent: Intent?): IBinder = binder
}

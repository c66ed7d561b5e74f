@file:JvmName("PowerGuardKt")

package com.welraro.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

/** Registers [r] on [handler]; on API 33+ with `RECEIVER_NOT_EXPORTED`. Returns the sticky intent, if any. */
public fun Context.registerSystemReceiver(r: BroadcastReceiver, f: IntentFilter, handler: Handler): Intent? =
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(r, f, null, handler, Context.RECEIVER_NOT_EXPORTED)
    else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(r, f, null, handler)

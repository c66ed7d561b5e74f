package com.welraro.duty.net

import com.welraro.duty.WakePolicy

// Power facts reported alongside a beat. A null field was not read.
data class PowerInfo(
    val pct: Int? = null,        // battery percent.
    val charging: Boolean? = null, // plugged in.
    val save: Boolean? = null,     // OS battery saver on.
    val locMode: Int? = null,      // device location mode.
    val idle: Boolean? = null,     // Doze.
    val lightIdle: Boolean? = null, // light Doze.
    val exempt: Boolean? = null,   // battery-optimization exemption for this package.
    val restricted: Boolean? = null, // app restricted in the background.
    val bucket: Int? = null,     // App Standby Bucket.
    val wake: WakePolicy? = null, // the wake policy in effect.
    val held: Boolean? = null,
)

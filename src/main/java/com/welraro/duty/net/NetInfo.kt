package com.welraro.duty.net

// Network facts reported alongside a beat. A null field was not read.
data class NetInfo(
    val type: String? = null,      // "wifi" | "cell" | "ethernet" | "vpn" | "other"; absent when offline or when the watcher is blind.
    val validated: Boolean? = null, // the system judges this network to reach the internet.
    val saver: Int? = null,        // the device's Data Saver status, read fresh.
    val offlineS: Long? = null,    // seconds of the current outage, or of the last one for a while after it ended.
    val dnsMs: Long? = null,       // milliseconds spent resolving the host.
)

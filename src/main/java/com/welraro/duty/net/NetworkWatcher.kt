/*
 * Tracks the system's default network and reports through onChange each time its usable or
 * validated judgment flips. start reads the active network once, seeds the reported pair and the
 * offline clock, then registers a default-network callback; stop unregisters it and retires the
 * callback. Callback bodies update network, caps and blocked, then call changed, which feeds the
 * offline clock and compares against the last reported pair. Without a ConnectivityManager, or
 * when registration throws, the watcher goes blind: it reads as usable but not validated, with no
 * type and no network to bind.
 */
package com.welraro.duty.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.welraro.duty.DutyLog

class NetworkWatcher(
    private val ctx: Context,
    private val handler: Handler, // callback bodies run on this handler's thread.
    private val onChange: (usable: Boolean, validated: Boolean) -> Unit,
) {
    /**
     * The safe cast gives null, rather than throwing, when the service is absent or of another
     * type, and start then marks the watcher blind.
     */
    private val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Written on the handler's thread, read from others as well.
    @Volatile private var network: Network? = null
    @Volatile private var caps: NetworkCapabilities? = null
    @Volatile private var blocked = false
    // Set when there is no ConnectivityManager or the callback cannot be registered, cleared once it is; a blind watcher reads as usable.
    @Volatile private var blind = false
    /**
     * This and reportedValidated hold the last pair given to onChange, or the pair seeded by
     * start, so repeated callbacks with the same judgment stay quiet.
     */
    private var reportedUsable = false
    private var reportedValidated = false
    private var callback: Callback? = null
    private val offline = OfflineClock()

    /**
     * A network counts as usable only when it is present, not blocked and its capabilities carry
     * INTERNET; for example, Wi-Fi with capabilities but blocked set reads false.
     */
    val usable: Boolean get() = blind || usableNow(network, caps, blocked)

    val validated: Boolean get() = !blind && caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

    fun start() {
        // After a failed registration, callback stays null, so a later start tries to register
        // again.
        if (callback != null) return
        if (cm == null) {
            blind = true
        } else {
            network = cm.activeNetwork
            caps = network?.let { capabilitiesOf(cm, it) }
            register(cm)
        }
        // Seed the reported state and the offline clock from the first reading.
        val now = SystemClock.elapsedRealtime()
        reportedUsable = usable
        reportedValidated = validated
        offline.note(reportedUsable, now)
    }

    fun stop() {
        val cb = callback ?: return
        callback = null
        // Set before unregistering so a delivery already posted to the handler finds it and skips
        // its body.
        cb.retired = true
        try {
            cm?.unregisterNetworkCallback(cb)
        } catch (_: IllegalArgumentException) {
            // not registered; nothing to undo.
        }
    }

    // The network to bind to, or null when blind or not usable.
    fun usableNetwork(): Network? = if (!blind && usable) network else null

    // The kind of link. VPN first: behind it the underlying transport belongs to another network.
    fun type(): String? {
        if (blind || network == null) return null
        // A known network whose capabilities were never read, or were refused, reads as "other".
        val c = caps ?: return "other"
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    fun offlineSeconds(nowElapsedMs: Long): Long = offline.seconds(nowElapsedMs)

    fun dataSaver(): Int = dataSaver(ctx)

    private fun register(cm: ConnectivityManager) {
        val cb = Callback()
        try {
            // From O onward the system delivers straight onto the handler's thread.
            if (Build.VERSION.SDK_INT >= 26) cm.registerDefaultNetworkCallback(cb, handler)
            else cm.registerDefaultNetworkCallback(cb) // no handler overload before O; onDutyThread moves the bodies over.
            callback = cb
            blind = false
        } catch (e: RuntimeException) {
            blind = true // a failed registration reads blind, not offline, and is logged by exception type.
            DutyLog.w("net_callback_failed", e.javaClass.simpleName)
        }
    }

    // Updates the offline clock and reports only when usable or validated changed.
    private fun changed() {
        // Local copies give the clock, the comparison and onChange one consistent snapshot, since
        // the volatile fields can change between reads.
        val usable = usable
        val validated = validated
        offline.note(usable, SystemClock.elapsedRealtime())
        if (usable != reportedUsable || validated != reportedValidated) {
            reportedUsable = usable
            reportedValidated = validated
            onChange(usable, validated)
        }
    }

    private inner class Callback : ConnectivityManager.NetworkCallback() {
        // Set on unregister, so deliveries already posted are dropped.
        @Volatile var retired = false

        // Runs the body on the handler's thread, whatever thread the system delivered on.
        private fun onDutyThread(block: () -> Unit) {
            if (Looper.myLooper() === handler.looper) {
                if (!retired) block()
            } else handler.post { if (!retired) block() }
        }

        override fun onAvailable(n: Network) = onDutyThread {
            // Re-announcing the same network keeps its blocked flag.
            if (n != network) blocked = false // a different network starts unblocked.
            network = n
            // From O onward onCapabilitiesChanged follows onAvailable, so nothing is reported
            // here.
            if (Build.VERSION.SDK_INT < 26) {
                // Below O, read the capabilities here directly.
                caps = cm?.let { capabilitiesOf(it, n) }
                changed()
            }
        }
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) = onDutyThread {
            // Deliveries for any network other than the current default are ignored.
            if (n == network) {
                caps = c
                changed()
            }
        }
        override fun onBlockedStatusChanged(n: Network, blocked: Boolean) = onDutyThread {
            if (n == network) {
                this@NetworkWatcher.blocked = blocked
                changed()
            }
        }
        override fun onLost(n: Network) = onDutyThread {
            // A lost network that onAvailable has already replaced does not clear its successor.
            if (n == network) {
                network = null
                caps = null
                blocked = false
                changed()
            }
        }
    }

    companion object {
        // Data Saver, read fresh at every call. Without the service it reports restrictions disabled.
        fun dataSaver(ctx: Context): Int = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.restrictBackgroundStatus ?: ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED

        /**
         * Null capabilities, meaning not yet read or refused, count as not usable.
         */
        private fun usableNow(n: Network?, c: NetworkCapabilities?, blocked: Boolean): Boolean =
            n != null && !blocked && c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        private fun capabilitiesOf(cm: ConnectivityManager, n: Network): NetworkCapabilities? =
            try {
                cm.getNetworkCapabilities(n)
            } catch (_: SecurityException) {
                // A refused read becomes null, which usableNow treats as not usable and type
                // reports as "other".
                null
            }
    }
}

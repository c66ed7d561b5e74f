// Host part: plays the Android system's side for the duty library under Robolectric (permissions,
// positions, a usable network, creating the services the code asked to start, firing alarms).
package com.welraro.duty.host

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import com.welraro.duty.DutyLog
import com.welraro.duty.DutyService
import com.welraro.duty.DutyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

object DutyHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private val services = ArrayList<ServiceController<out Service>>()

    /** Location permissions, foreground and background, as the courier granted them. */
    fun grantLocation() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** A default network with internet, so syncs go out. */
    fun network() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Location on with GPS and network providers, or off. */
    fun locationOn(on: Boolean) {
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLocationEnabled(on)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /** The phone ready for a duty: permissions, location and network. */
    fun ready() {
        grantLocation()
        locationOn(true)
        network()
    }

    /** A GPS position taken now. */
    fun position(lat: Double, lng: Double, accuracy: Float = 8f) {
        val lm = app.getSystemService(LocationManager::class.java)!!
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(loc)
    }

    /** Creates and starts every service the code asked the system to start; the live duty service. */
    fun runStarted(): DutyService? {
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == DutyService::class.java.name) startDuty(intent)
        }
        idle()
        return DutyService.instance
    }

    /** The system's part of a start: create the service if needed, then deliver the command. */
    private fun startDuty(intent: Intent?) {
        val live = DutyService.instance
        val controller = services.firstOrNull { it.get() === live && live?.alive == true }
            ?: Robolectric.buildService(DutyService::class.java, intent).create().also { services += it }
        @Suppress("UNCHECKED_CAST")
        (controller as ServiceController<DutyService>).withIntent(intent).startCommand(0, 1)
        idle()
    }

    /** Destroys a duty service that asked to stop, as the system does. */
    fun reapStopped() {
        for (c in services.toList()) {
            val s = c.get()
            if (shadowOf(s).isStoppedBySelf) {
                c.destroy()
                services -= c
            }
        }
    }

    /** Destroys every service this host created. */
    fun shutdown() {
        for (c in services) runCatching { c.destroy() }
        services.clear()
        idle()
        // The next test is a new process with a new data folder: the log binds anew.
        DutyLog::class.java.getDeclaredField("ring").apply { isAccessible = true }.set(null, null)
    }

    /** Runs what is due on the main looper and the duty thread, with the clock where it is. */
    fun idle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            // A duty thread that is quitting takes no more work.
            dutyLooper()?.let { runCatching { shadowOf(it).idle() } }
        }
    }

    /** Moves the clock on by [ms] and runs what came due. */
    fun advance(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        idle()
    }

    /** Polls [what] in real time, idling the loopers, until it gives non-null. */
    fun <T : Any> await(timeoutMs: Long = 15_000, what: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun dutyLooper(): Looper? = Thread.getAllStackTraces().keys
        .firstOrNull { it.name == "duty thread" && it.isAlive && it is HandlerThread }
        ?.let { (it as HandlerThread).looper }

    /** The status blob the page reads. */
    fun status(): JSONObject? = DutyStore.readStatus(app)

    /** Fires the wake alarm if one is armed. */
    fun fireAlarm(): Boolean {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        val alarm = am.peekNextScheduledAlarm() ?: return false
        am.fireAlarm(alarm)
        idle()
        return true
    }

    /** Collects the JSON answers the library sends back through a ResultReceiver. */
    class Replies : ResultReceiver(null) {
        private val got = LinkedBlockingQueue<JSONObject>()

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            got.add(JSONObject(resultData?.getString("json") ?: "null"))
        }

        fun next(): JSONObject = await { got.poll() }
    }
}

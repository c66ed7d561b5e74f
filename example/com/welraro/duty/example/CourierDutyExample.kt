/*
 * Example: one courier's duty, driven through the Expo module from start to end.
 *
 * This program plays the two hosts the library runs inside. As the Expo host it runs the package's
 * lifecycle listeners, creates CourierDutyModule, receives its events and calls its functions as JS
 * would, settling async calls through a Promise it waits for. As the Android system (Robolectric
 * with DutyHost) it grants permissions, provides a usable network and GPS positions, starts the
 * service the module asks for, and moves the clock. SyncServer, a local HTTPS stand-in, is the
 * backend, with one registered duty.
 *
 * It prints one line per call, `name(args) -> answer`, and one indented line per event the module
 * sends, `  event onStatus {...}` or `  event onEnded {...}`. Answers and events are printed as JSON.
 *
 * Run: mvn -q test -Dtest=CourierDutyExample -Dsurefire.failIfNoSpecifiedTests=false 2>/dev/null
 * (these lines go to stdout; Robolectric's noise goes to stderr, which 2>/dev/null drops).
 */
package com.welraro.duty.example

import com.welraro.duty.CourierDutyPackage
import com.welraro.duty.expo.CourierDutyModule
import com.welraro.duty.host.DutyHost
import com.welraro.duty.stub.SyncServer
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourierDutyExample {
    private lateinit var def: ModuleDefinitionData
    @Volatile private var ended = false

    @Test
    fun run() {
        val app = DutyHost.app
        DutyHost.ready()

        // Expo host: the application's lifecycle listeners, then the module with its events.
        CourierDutyPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
        val module = CourierDutyModule()
        module.appContext.reactContext = app
        module.appContext.eventListener = { name, body ->
            say("  event $name ${json(body)}")
            if (name == "onEnded") ended = true
        }
        def = module.definition()
        def.create()
        def.startObserving("onEnded") // JS listens to onEnded (onStatus has no observing hook)

        val server = SyncServer(APIKEY).apply { trust(); register(KEY) }
        try {
            say("deviceId() -> ${json(def.call("deviceId"))}")
            say("check() -> ${async("check")}")

            val config = mapOf(
                "url" to server.url, "apikey" to APIKEY, "key" to KEY, "dutyId" to "duty-7", "seq" to 1,
                "carrying" to false, "language" to "en",
            )
            // The system starts the service the module asked for.
            say("start(${json(config)}) -> ${async("start", config) { DutyHost.runStarted() }}")
            waitFor { DutyHost.status()?.takeIf { it.optBoolean("lastSyncOk") } }
            say("status() -> ${json(def.call("status"))}")

            // A GPS fix comes; the backend gives the duty an order and the app learns of it.
            DutyHost.position(24.7136, 46.6753)
            DutyHost.idle()
            server.setCarrying(KEY, true)
            server.setOrder(KEY, 4711)
            val patch = mapOf("carrying" to true, "orderNumber" to 4711)
            say("update(${json(patch)}) -> ${json(def.call("update", patch))}")
            waitFor { DutyHost.status()?.takeIf { server.fixes(KEY).isNotEmpty() && it.optBoolean("lastSyncOk") && it.optInt("queued") == 0 } }
            say("status() -> ${json(def.call("status"))}")

            // A report of a fresh position: the GPS answers the one-shot request.
            val report = mapOf("fresh" to true, "timeoutMs" to 5_000)
            say("reportNow(${json(report)}) -> ${async("reportNow", report) { DutyHost.position(24.7150, 46.6771) }}")
            say("  (server stored ${server.fixes(KEY).size} fixes, newest ${server.fixes(KEY).last()})")

            val fixOptions = mapOf("maxAgeMs" to 30_000)
            say("currentFix(${json(fixOptions)}) -> ${async("currentFix", fixOptions)}")

            say("stop(\"unavailable\") -> ${async("stop", "unavailable")}")
            DutyHost.reapStopped()
            waitFor { ended.takeIf { it } }
            say("endedSince(0) -> ${json(def.call("endedSince", 0))}")
        } finally {
            def.destroy()
            DutyHost.shutdown()
            server.close()
        }
    }

    /** Calls the AsyncFunction [name] as JS would, lets [meanwhile] happen, and waits for the promise. */
    private fun async(name: String, vararg args: Any?, meanwhile: () -> Unit = {}): String {
        val answer = AtomicReference<String>()
        def.callAsync(name, *args, promise = object : Promise {
            override fun resolve(value: Any?) = answer.set(json(value))
            override fun reject(code: String, message: String?, cause: Throwable?) = answer.set("rejected $code: $message")
        })
        meanwhile()
        return waitFor { answer.get() }
    }

    /** Waits for [what], the clock running in step with real time as on a phone. */
    private fun <T : Any> waitFor(what: () -> T?): T {
        var last = System.currentTimeMillis()
        return DutyHost.await(30_000) {
            what() ?: run {
                val now = System.currentTimeMillis()
                DutyHost.advance(now - last)
                last = now
                null
            }
        }
    }

    private companion object {
        const val APIKEY = "anon-key"
        const val KEY = "courier-key-7"

        fun say(line: String) = synchronized(this) { println(line) }

        /** A JS value (map, list, string, number, null) as JSON text. */
        fun json(value: Any?): String = if (value is String) JSONObject.quote(value) else "${JSONObject.wrap(value)}"
    }
}

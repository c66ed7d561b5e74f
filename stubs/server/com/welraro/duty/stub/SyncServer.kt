/*
 * A stand-in for the sync backend; the real server is not part of this code. It serves the one RPC
 * the client calls, POST /rest/v1/rpc/duty_sync, over HTTPS on localhost with a throwaway
 * self-signed key made by the JDK's keytool. The starter registers duty keys, sets what the server
 * tells the device (available, carrying, order, cfg), ends duties with a stop reason, and reads
 * back what arrived: the fixes stored above each duty's watermark, the accepted beats and the
 * request counts. Answers follow the shapes SyncOutcome.classify reads: ok, stop, too_fast,
 * bad_request with drop, and 401 for a wrong apikey.
 */
package com.welraro.duty.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves duty_sync for the keys registered with [register], checking the `apikey` header against
 * [apikey]. A beat that comes less than [minGapMs] after the duty's last accepted one is answered
 * too_fast and not stored (0 turns this off). Every method is thread-safe.
 */
class SyncServer(private val apikey: String, private val minGapMs: Long = 0) : Closeable {

    private class Duty {
        var available = true
        var carrying = false
        var order: Long? = null
        var cfg: JSONObject? = null
        var ended: String? = null
        var lastOkAt: Long? = null
        /** Highest stored fix id, the watermark; null until a fix is stored. */
        var mark: Long? = null
        val fixes = mutableListOf<JSONObject>()
        val beats = mutableListOf<JSONObject>()
    }

    private val lock = Any()
    private val duties = HashMap<String, Duty>()
    private val requests = HashMap<String, Int>()

    private val dir: File = Files.createTempDirectory("sync-stub").toFile()
    private val keystore = File(dir, "server.p12")
    private val server: HttpsServer
    private val executor: ExecutorService
    private val trustStore: KeyStore

    /** `https://localhost:<port>`; the client appends [PATH]. */
    val url: String

    init {
        try {
            // For a JVM that ends without close(); files go in reverse order, the key before its dir.
            dir.deleteOnExit()
            keystore.deleteOnExit()
            makeKey()
            val keys = KeyStore.getInstance("PKCS12")
            keystore.inputStream().use { keys.load(it, PASS.toCharArray()) }
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry(ALIAS, keys.getCertificate(ALIAS))
            }
            // The JDK's own TLS provider is named, whatever provider a test runner put first.
            val kmf = KeyManagerFactory.getInstance("SunX509", JSSE).apply { init(keys, PASS.toCharArray()) }
            val context = SSLContext.getInstance("TLS", JSSE).apply { init(kmf.keyManagers, null, null) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "sync-stub").apply { isDaemon = true } }
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            server.executor = executor
            server.createContext("/") { handle(it) }
            server.start()
            url = "https://localhost:${server.address.port}"
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
    }

    /** A client-side context that trusts this server's certificate and nothing else. */
    fun clientContext(): SSLContext {
        val tmf = TrustManagerFactory.getInstance("PKIX", JSSE).apply { init(trustStore) }
        return SSLContext.getInstance("TLS", JSSE).apply { init(null, tmf.trustManagers, null) }
    }

    /** Makes every [HttpsURLConnection] in this JVM trust this server (and only it). */
    fun trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().socketFactory)
    }

    /** Adds a live duty for [key]: available, not carrying, no order, no cfg, no fixes. */
    fun register(key: String): Unit = synchronized(lock) {
        require(key !in duties) { "duty $key is already registered" }
        duties[key] = Duty()
    }

    /** From now on every beat for [key] is answered `{"stop": reason}` (a wire name from EndReason). */
    fun end(key: String, reason: String = "stopped"): Unit = edit(key) { ended = reason }

    fun setAvailable(key: String, available: Boolean): Unit = edit(key) { this.available = available }
    fun setCarrying(key: String, carrying: Boolean): Unit = edit(key) { this.carrying = carrying }
    /** The order number sent while set; null leaves `order` out of the answer. */
    fun setOrder(key: String, order: Long?): Unit = edit(key) { this.order = order }

    /**
     * Sent as it is in every OK until set to null. The client replaces its whole cfg with it, and
     * keys left out take their defaults there, so send a complete one (e.g. `ServerCfg.toJson()`).
     */
    fun setCfg(key: String, cfg: JSONObject?): Unit = edit(key) { this.cfg = cfg?.let { JSONObject(it.toString()) } }

    /** Stored fixes of [key], in the order stored (ascending `i`). Copies. */
    fun fixes(key: String): List<JSONObject> = synchronized(lock) { duties[key]?.fixes.copies() }

    /** Beats of [key] answered OK, latest last. Copies. */
    fun beats(key: String): List<JSONObject> = synchronized(lock) { duties[key]?.beats.copies() }

    fun lastBeat(key: String): JSONObject? = beats(key).lastOrNull()

    /** Highest stored fix id of [key], or null when none is stored yet. */
    fun fixId(key: String): Long? = synchronized(lock) { duties[key]?.mark }

    /** Requests that named [key] as p_key, whatever the answer (stop and too_fast included). */
    fun requests(key: String): Int = synchronized(lock) { requests[key] ?: 0 }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
        dir.deleteRecursively()
    }

    private fun edit(key: String, change: Duty.() -> Unit): Unit = synchronized(lock) {
        (duties[key] ?: throw IllegalArgumentException("no duty $key")).change()
    }

    private fun List<JSONObject>?.copies() = this.orEmpty().map { JSONObject(it.toString()) }

    private fun makeKey() {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "keytool failed: $out" }
    }

    private fun handle(x: HttpExchange) {
        try {
            val body = x.requestBody.use { it.readBytes() }
            if (x.requestURI.path != PATH || x.requestMethod != "POST") return send(x, 404, null)
            if (x.requestHeaders.getFirst("apikey") != apikey) {
                return send(x, 401, JSONObject().put("message", "Invalid API key"))
            }
            send(x, 200, answer(String(body, Charsets.UTF_8)))
        } catch (e: Exception) {
            // Fails in turn when the headers were already sent; the exchange is closed either way.
            runCatching { send(x, 500, JSONObject().put("message", e.toString())) }
        } finally {
            x.close()
        }
    }

    private fun answer(text: String): JSONObject {
        val badRequest = JSONObject().put("error", "bad_request").put("drop", true)
        val o = try { JSONObject(text) } catch (_: Exception) { return badRequest }
        val key = o.opt("p_key") as? String
        val beat = o.opt("p_beat") as? JSONObject
        if (key.isNullOrEmpty() || beat == null) return badRequest
        // A fix without a whole `i` makes the whole beat a bad request.
        val sent = (beat.opt("fixes") as? JSONArray ?: JSONArray()).let { a -> List(a.length()) { a.opt(it) } }
        val fixes = sent.map { f -> (f as? JSONObject)?.takeIf { whole(it.opt("i")) != null } ?: return badRequest }

        synchronized(lock) {
            requests[key] = (requests[key] ?: 0) + 1
            val d = duties[key] ?: return JSONObject().put("stop", "key_invalid")
            d.ended?.let { return JSONObject().put("stop", it) }
            val now = System.nanoTime() / 1_000_000
            val last = d.lastOkAt
            if (minGapMs > 0 && last != null && now - last < minGapMs) {
                return JSONObject().put("error", "too_fast").put("retry_ms", minGapMs - (now - last))
            }
            d.lastOkAt = now
            d.beats += beat
            val mark = d.mark ?: Long.MIN_VALUE
            val fresh = fixes.filter { whole(it.opt("i"))!! > mark }
                .distinctBy { whole(it.opt("i")) }.sortedBy { whole(it.opt("i")) }
            d.fixes += fresh
            fresh.lastOrNull()?.let { d.mark = whole(it.opt("i")) }
            return JSONObject()
                .put("ok", true)
                .put("available", d.available)
                .put("carrying", d.carrying)
                .putOpt("order", d.order)
                .put("applied", fresh.isNotEmpty())
                .putOpt("fix_id", d.mark)
                .put("server_ms", System.currentTimeMillis())
                .putOpt("cfg", d.cfg?.let { JSONObject(it.toString()) })
        }
    }

    private fun send(x: HttpExchange, code: Int, body: JSONObject?) {
        if (body == null) return x.sendResponseHeaders(code, -1)
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        x.responseHeaders.set("Content-Type", "application/json")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** A whole number as a Long, whichever Number type the JSON parser picked; null otherwise. */
    private fun whole(v: Any?): Long? = when (v) {
        is Int, is Long, is Short, is Byte -> (v as Number).toLong()
        is Number -> v.toDouble().takeIf { it.isFinite() && it == Math.rint(it) && Math.abs(it) < 9e15 }?.toLong()
        else -> null
    }

    companion object {
        const val PATH = "/rest/v1/rpc/duty_sync"
        private const val ALIAS = "sync-stub"
        private const val PASS = "sync-stub-pass"
        private const val JSSE = "SunJSSE"
    }
}

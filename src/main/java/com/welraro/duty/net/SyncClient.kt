/*
 * Sends one JSON POST to a fixed RPC path on an https host and turns the reply into a SyncResult
 * that pairs an outcome with the DNS lookup time. execute checks network availability, header
 * characters and URL shape before any I/O. Only then does it resolve the host, open and configure
 * a connection, stream the body and read a size-capped answer. The drained flag, passed from
 * readBounded through readAnswer back to execute, decides whether the connection is disconnected
 * in the finally block. Refusals before the lookup carry a null dnsMs, and later failures keep the
 * measured time.
 */
package com.welraro.duty.net

import android.net.Network
import android.os.SystemClock
import com.welraro.duty.FailKind
import com.welraro.duty.SyncOutcome
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import org.json.JSONObject

/**
 * POSTs a JSON body to the sync RPC ([PATH]) and classifies the answer.
 *
 * Every call is bounded and refused up front when no usable network is known.
 * Construction opens no connection. The answer is never retried here.
 */
internal class SyncClient(private val watcher: NetworkWatcher, private val userAgent: String) {

    /**
     * One request, one answer. Nothing is re-sent here.
     */
    fun execute(url: String, apikey: String, body: JSONObject): SyncResult {
        // This check runs first, so with no network neither the headers nor the URL are examined.
        if (!watcher.usable) return SyncResult(SyncOutcome.Fail(FailKind.NET, NO_NETWORK), null)

        // Header values the OS will not carry are refused, never trimmed or
        // dropped. The user-agent goes through the same gate.
        if (!headerSafe(apikey) || !headerSafe(userAgent)) {
            return SyncResult(SyncOutcome.Fail(FailKind.LOCAL, BAD_HEADER), null)
        }

        // A bad URL is a local fault, not a sync failure.
        val endpoint = endpoint(url) ?: return SyncResult(SyncOutcome.Fail(FailKind.LOCAL, BAD_URL), null)

        // May be null, in which case lookUp and open fall back to InetAddress and
        // URL.openConnection on the default network.
        val network = watcher.usableNetwork()
        var dnsMs: Long? = null
        var connection: HttpURLConnection? = null
        // True only when the answer was read out to its end. Anything else
        // leaves unread bytes behind, so that connection is disconnected
        // rather than reused.
        var drained = false
        return try {
            // The lookup is timed even when it fails.
            val started = SystemClock.elapsedRealtime()
            try {
                // The addresses are discarded. A failed lookup throws UnknownHostException, an
                // IOException, which is caught below with dnsMs already set.
                lookUp(network, endpoint.host)
            } finally {
                dnsMs = SystemClock.elapsedRealtime() - started
            }

            val c = open(network, endpoint).also { connection = it }
            prepare(c, apikey)

            // Kotlin's toByteArray encodes as UTF-8, and the length in bytes, not characters, is
            // what fixed-length mode needs.
            val payload = body.toString().toByteArray()
            // Must be set before outputStream connects. Streaming mode sends exactly this many
            // bytes without buffering, which is also why a server retry request surfaces as
            // HttpRetryException.
            c.setFixedLengthStreamingMode(payload.size)
            c.outputStream.use { it.write(payload) }

            // With redirects off, a 3xx status comes back here as its code and is classified
            // rather than followed.
            val code = c.responseCode
            val answer = readAnswer(c, code)
            drained = answer.drained
            SyncResult(SyncOutcome.classify(code, answer.text), dnsMs)
        } catch (e: HttpRetryException) {
            // Classified by its status code alone.
            SyncResult(SyncOutcome.classify(e.responseCode(), null), dnsMs)
        } catch (e: IOException) {
            // The read timeout lands here too.
            SyncResult(SyncOutcome.failure(e), dnsMs)
        } finally {
            // This runs after the result is built. connection is still null when open was never
            // reached.
            if (!drained) connection?.disconnect()
        }
    }

    /**
     * https only, with a host, pinned to the fixed [PATH]. Anything else is
     * refused with null.
     */
    private fun endpoint(url: String): URL? {
        // Trailing slashes are stripped before PATH is appended, so a base ending in "/" or "//"
        // still gets a single slash before "rest".
        return try {
            // [URI] refuses characters such as a raw space or backslash that
            // [URL] alone would accept.
            val parsed = URI(url.trimEnd('/') + PATH).toURL()
            // A plain http URL, or one whose host parses as empty, yields null.
            parsed.takeIf { parsed.protocol == "https" && !parsed.host.isNullOrEmpty() }
        } catch (_: URISyntaxException) {
            null
        } catch (_: IllegalArgumentException) {
            // toURL throws this when the URI is not absolute, as for a string with no scheme.
            null
        } catch (_: MalformedURLException) {
            null
        }
    }

    // Resolves the host on the given network, or on the default one.
    private fun lookUp(network: Network?, host: String) {
        if (network != null) network.getAllByName(host) else InetAddress.getAllByName(host)
    }

    /**
     * Network.openConnection binds the socket to that network. A non-HTTP result becomes an
     * IOException, so execute reports it as an ordinary failure.
     */
    private fun open(network: Network?, endpoint: URL): HttpURLConnection =
        (network?.openConnection(endpoint) ?: endpoint.openConnection()) as? HttpURLConnection
            ?: throw IOException("not an HTTP connection")

    private fun prepare(connection: HttpURLConnection, apikey: String) {
        connection.requestMethod = "POST"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.doOutput = true
        connection.doInput = true
        // Redirects are not followed, so the body and `apikey` go only to the
        // host that was named.
        connection.instanceFollowRedirects = false

        connection.setRequestProperty("apikey", apikey)
        connection.setRequestProperty("Content-Type", JSON_TYPE)
        connection.setRequestProperty("Accept", JSON_TYPE)
        connection.setRequestProperty("User-Agent", userAgent)
    }

    /**
     * Reads the answer body from the input stream below 400 and from the error
     * stream otherwise, and tells whether it was read out to its end.
     */
    private fun readAnswer(c: HttpURLConnection, code: Int): Answer {
        val stream: InputStream = (if (code < 400) c.inputStream else c.errorStream)
            // No body: nothing is left unread.
            ?: return Answer(null, drained = true)
        // use closes the stream even when readBounded stops early.
        return stream.use { readBounded(it) }
    }

    /**
     * Reads the whole answer, giving up as soon as it would exceed
     * [MAX_ANSWER_BYTES].
     */
    private fun readBounded(input: InputStream): Answer {
        val buffer = ByteArrayOutputStream(1024)
        val chunk = ByteArray(4096)
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            // With a 65536-byte limit, a buffer holding 63488 bytes plus a 4096-byte read gives
            // 67584, so the read stops with null text. An answer of exactly 65536 bytes is kept.
            if (buffer.size() + n > MAX_ANSWER_BYTES) return Answer(null, drained = false)
            buffer.write(chunk, 0, n)
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return Answer(buffer.toString(Charsets.UTF_8.name()), drained = true)
    }

    /**
     * A null text means either no body or an answer over the limit.
     */
    private class Answer(val text: String?, val drained: Boolean)

    companion object {
        const val PATH = "/rest/v1/rpc/duty_sync"

        const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * readTimeout bounds each blocking read, not the whole answer.
         */
        const val READ_TIMEOUT_MS = 15_000

        const val MAX_ANSWER_BYTES = 64 * 1024
        private const val JSON_TYPE = "application/json"

        /**
         * These reason strings are paired with NET for no network and LOCAL for a bad URL or
         * header.
         */
        const val NO_NETWORK = "no_network"
        const val BAD_URL = "bad_url"
        const val BAD_HEADER = "bad_header"

        /** Printable ASCII and nothing else: no control byte to split a header, none to mangle a token. */
        internal fun headerSafe(value: String): Boolean =
            value.isNotEmpty() && value.all { it.code in 0x20..0x7e }
    }
}

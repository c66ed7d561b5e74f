/*
 * Runs getprop once on a caller-supplied executor, parses its "[key]: [value]" lines into a map
 * and turns the first known ROM property into a "family-major.minor" name held in a volatile
 * field. An atomic state lets only one task do the read, and rom() stays null until it finishes,
 * when no property matches, or when getprop fails. The child's output is collected on a daemon
 * thread, capped at MAX_OUTPUT_BYTES, while the calling thread waits in steps bounded by WAIT_MS.
 * Maker and brand come from Build lazily, trimmed and lowercased.
 */
package com.welraro.duty.probe

import android.os.Build
import com.welraro.duty.DutyLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The OEM skin running on the device, read once from getprop output.
 */
internal object RomInfo {

    /**
     * getprop can wait twice with this bound, once for the process and once for the reader thread,
     * so a read may take about two seconds.
     */
    private const val WAIT_MS = 1000L

    /** IDLE -> RUNNING -> DONE. A task the executor rejects leaves it IDLE, so the next
     *  load() tries again. */
    private val state = AtomicInteger(IDLE)

    /**
     * Written on the executor thread and read by any caller of rom(), so it is volatile to make
     * the write visible.
     */
    @Volatile
    private var romName: String? = null

    private val makerName: String by lazy { Build.MANUFACTURER.lower() }
    private val brandName: String by lazy { Build.BRAND.lower() }

    val isHonorOrHuawei: Boolean
        get() = honorOrHuawei(makerName, brandName)

    fun rom(): String? = romName

    fun maker(): String = makerName

    fun brand(): String = brandName

    /**
     * Reads the ROM properties once on [executor]; later calls do nothing once the read
     * has finished.
     */
    fun load(executor: Executor) {
        // Only a fast path: several tasks can still be queued before DONE, but the compareAndSet
        // inside the task lets just one of them call readOnce.
        if (state.get() == DONE) return
        try {
            executor.execute {
                if (state.compareAndSet(IDLE, RUNNING)) readOnce()
            }
        } catch (e: RejectedExecutionException) {
            DutyLog.w("rom_load_rejected")
        }
    }

    private fun readOnce() {
        try {
            romName = romFrom(parseProps(getprop()))
            DutyLog.i("rom", romName ?: "stock")
        } catch (e: IOException) {
            DutyLog.w("rom_getprop_failed", e.javaClass.simpleName)
        } catch (e: RuntimeException) {
            // e.g. SecurityException where the exec is not allowed.
            DutyLog.w("rom_getprop_refused", e.javaClass.simpleName)
        } finally {
            // Set in finally, so a failed read also ends in DONE and later load() calls never
            // retry it; only a rejected task leaves the state IDLE.
            state.set(DONE)
        }
    }

    /**
     * Runs `getprop` and returns its output, drained on its own thread and bounded by
     * [WAIT_MS] waits.
     */
    private fun getprop(): String {
        // Merging stderr into stdout lets the single drain thread read everything, so the child
        // cannot stall on an unread error pipe.
        val process = ProcessBuilder("getprop").redirectErrorStream(true).start()
        val drain = Drain(process.inputStream)
        val collector = Thread(drain, "duty-getprop").apply { isDaemon = true }
        collector.start()
        try {
            // Close the child's stdin so it is not left waiting for input.
            process.outputStream.close()

            // The timed waitFor needs API 26; older devices instead join the reader, which ends
            // when the stream reaches end of file.
            if (Build.VERSION.SDK_INT >= 26) process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS)
            else collector.join(WAIT_MS)
            // Destroying the child closes its output so the reader reaches end of file, and the
            // second join gives it time to finish.
            process.destroy()
            collector.join(WAIT_MS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            process.destroy()
        }
        // Returns whatever was collected, possibly partial or empty; empty text gives an empty map
        // and a null ROM name.
        return drain.text()
    }

    /** First matching ROM property wins, in this order; the result is capped at 40 chars. */
    internal fun romFrom(props: Map<String, String>): String? = sequenceOf(
        props["ro.build.version.oneui"]?.let(::oneUi),
        props["ro.mi.os.version.name"]?.named("hyperos"),
        props["ro.miui.ui.version.name"]?.named("miui"),
        props["ro.build.version.realmeui"]?.named("realmeui"),
        props["ro.build.version.oplusrom"]?.named("coloros"),
        props["ro.build.version.opporom"]?.named("coloros"),
        props["ro.oxygen.version"]?.named("oxygenos"),
        props["ro.vivo.os.version"]?.named(vivoFamily(props["ro.vivo.os.name"])),
        props["ro.build.version.magic"]?.named("magicos"),
        props["hw_sc.build.platform.version"]?.named("harmonyos"),
        props["ro.build.version.emui"]?.named("emui"),
        props["ro.tranos.version"]?.named(transsionFamily(props["ro.tranos.type"]))
    ).firstNotNullOfOrNull { it }?.take(40)

    internal fun honorOrHuawei(maker: String, brand: String): Boolean =
        maker == "huawei" || maker == "honor" || brand == "huawei" || brand == "honor"

    /**
     * "50300" gives 50300 / 10000 = 5 and 50300 / 100 % 100 = 3, so "oneui-5.3"; values outside
     * 10000 until 1000000 give null.
     */
    private fun oneUi(code: String): String? =
        code.toIntOrNull()
            ?.takeIf { it in 10_000 until 1_000_000 }   // 50000 -> 5.0, 120000 -> 12.0
            ?.let { "oneui-${it / 10_000}.${it / 100 % 100}" }

    /** "<family>-<major>.<minor>" from the first dotted number in the value. */
    private fun String.named(family: String): String? =
        DIGITS.find(this)?.value
            ?.split('.')
            ?.take(2)
            ?.joinToString(".")
            ?.let { "$family-$it" }

    /**
     * An os name containing "Origin" in any case gives "originos", and a missing one gives
     * "funtouch".
     */
    private fun vivoFamily(type: String?): String =
        if (type != null && type.contains("origin", ignoreCase = true)) "originos" else "funtouch"

    private fun transsionFamily(type: String?): String = when {
        type == null -> "tranos"
        type.contains("hios", ignoreCase = true) -> "hios"
        type.contains("itel", ignoreCase = true) -> "itelos"
        else -> "xos"
    }

    /**
     * A null or blank Build value becomes the empty string.
     */
    private fun String?.lower(): String = this?.trim()?.lowercase().orEmpty()

    /** Parses `[key]: [value]` lines of getprop output, skipping empty values. */
    internal fun parseProps(text: String): Map<String, String> =
        text.lineSequence()
            .mapNotNull { line ->
                val m = PROP_LINE.matchEntire(line.trim())
                // "[ro.x]: [ 1.2 ]" yields ro.x to "1.2", while "[ro.y]: []" is skipped; a
                // repeated key keeps its last value.
                m?.groupValues?.get(2)?.trim()?.takeIf(String::isNotEmpty)
                    ?.let { m.groupValues[1] to it }
            }
            .toMap(HashMap())

    /**
     * The key cannot contain ']', and the greedy value runs to the last ']' on the line.
     */
    private val PROP_LINE = Regex("""^\[([^\]]+)]: \[(.*)]$""")
    /**
     * In "V14.0.5" this matches "14.0.5", and named keeps the first two parts, so "miui-14.0".
     */
    private val DIGITS = Regex("""\d+(?:\.\d+)*""")
    private const val IDLE = 0
    private const val RUNNING = 1
    private const val DONE = 2
    private const val MAX_OUTPUT_BYTES = 512 * 1024

    private class Drain(private val input: InputStream) : Runnable {

        private val out = ByteArrayOutputStream(16 * 1024)

        override fun run() {
            try {
                input.use {
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = it.read(buf)
                        if (n < 0) break
                        // A chunk that would pass the cap is not stored, but the loop keeps
                        // reading so the child is not blocked on a full pipe.
                        synchronized(out) { if (out.size() + n <= MAX_OUTPUT_BYTES) out.write(buf, 0, n) }
                    }
                }
            } catch (e: IOException) {
                // Whatever was read before the failure is kept.
            }
        }

        /**
         * Locks the same buffer as the writer, so text() can be called while the reader is still
         * running.
         */
        fun text(): String = synchronized(out) { out.toString(Charsets.UTF_8.name()) }
    }
}

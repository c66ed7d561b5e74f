/*
 * Finds the current process's name and classifies it as the main or the :duty process by comparing
 * it with the package name. name() tries the cache, then Application.getProcessName on API 28+,
 * then the first NUL-terminated entry of /proc/self/cmdline, and caches only a non-null result.
 * The decisions live in isDutyName, isMainName and parseCmdline, which take plain values; the
 * Context-bound wrappers only gather the inputs. Example: package "a.b" with name "a.b:duty" is
 * duty and not main, and an unknown name is main and not duty.
 */
package com.welraro.duty

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.FileInputStream
import java.io.IOException

/**
 * Current process name, with a cache: once a name is known it is not looked up again in
 * the life of the process.
 */
object DutyProcess {

    /** Suffix of the helper process's name. */
    const val DUTY_SUFFIX = ":duty"

    /** The most bytes read from the cmdline file. */
    private const val CMDLINE_MAX_BYTES = 512
    @Volatile private var cachedName: String? = null

    /** Whether this is the `:duty` process. */
    @JvmStatic
    fun isDuty(ctx: Context): Boolean = isDutyName(name(ctx), ctx.packageName)

    /** Whether this is the main process; an unknown name or package counts as main. */
    @JvmStatic
    fun isMain(ctx: Context): Boolean = isMainName(name(ctx), ctx.packageName)

    /**
     * The process name, or null when it cannot be found.
     */
    @JvmStatic
    fun name(ctx: Context): String? {
        cachedName?.let { return it }
        // API 28+: the framework answers directly; otherwise, or when it gives nothing,
        // the name is read from /proc/self/cmdline.
        val n = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
            ?.takeUnless { it.isBlank() }
            ?: readCmdline()
        else readCmdline()
        // Cache concrete reads only: when every path failed, the next call must be able to
        // succeed.
        if (n != null) cachedName = n
        return n
    }

    /** True only when both are known and the name is the package name plus [DUTY_SUFFIX]. */
    internal fun isDutyName(name: String?, pkg: String?): Boolean =
        name != null && !pkg.isNullOrEmpty() && name == pkg + DUTY_SUFFIX

    /**
     * False only when both are known and the name differs from the package name.
     */
    internal fun isMainName(name: String?, pkg: String?): Boolean =
        name == null || pkg.isNullOrEmpty() || name == pkg

    private fun readCmdline(): String? = try {
        // Reads up to CMDLINE_MAX_BYTES, looping until the buffer is full or the file ends.
        FileInputStream("/proc/self/cmdline").use { fis ->
            val buf = ByteArray(CMDLINE_MAX_BYTES)
            var n = 0
            while (n < buf.size) {
                val r = fis.read(buf, n, buf.size - n)
                // read returns -1 at the end of the file. A 0 is also taken as the end, so the
                // loop cannot spin without progress.
                if (r <= 0) break
                n += r
            }
            parseCmdline(buf, n)
        }
    } catch (_: IOException) {
        null // unreadable → null, which is never cached.
    }

    /** The trimmed text before the first NUL, with the length clamped to the buffer;
     *  null when nothing is left. */
    internal fun parseCmdline(bytes: ByteArray, length: Int): String? {
        // Example: "a.b:duty", then a NUL, then arguments, with length 40: the first NUL is at 8,
        // giving "a.b:duty". With no NUL in range the whole clamped length is kept, and a length
        // of 0 gives empty text and so null.
        val limit = length.coerceIn(0, bytes.size)
        val end = (0 until limit).firstOrNull { bytes[it].toInt() == 0 }
            ?: limit
        return String(bytes, 0, end, Charsets.UTF_8)
            .trim().takeIf { it.isNotEmpty() }
    }
}

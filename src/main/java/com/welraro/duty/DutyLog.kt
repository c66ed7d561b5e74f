/*
 * Keeps a bounded, per-process trace of the duty code's own activity. `init` binds a ring file
 * named after the process label, and the `i`/`w`/`e` calls then stamp, flatten, mask and truncate
 * each line before appending it under `lock`. Until `init` succeeds, entries go only to logcat.
 * `read` opens every label's ring and merges them by timestamp into one text, and every public
 * path catches all throwables so logging never propagates a failure.
 */
package com.welraro.duty

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local tracing of The Duty's own execution, bounded to one ring file per process under
 * `noBackupFilesDir`. Mirrors to logcat in debuggable builds only. Best-effort and
 * exception-swallowing end to end.
 */
internal object DutyLog {
    const val MAX_LINES = 300
    const val MAX_LINE_CHARS = 600
    /**
     * Length of a formatted stamp (10 date chars, a space, 12 time chars), which `stampOf` uses to
     * cut the sort key off the front of a line.
     */
    const val STAMP_CHARS = 23
    /** Stable process enumeration; these strings are baked into log lines and file names. */
    internal val PROCESS_LABELS = listOf("main", "duty")
    private const val FRAMES = 4
    private const val LOGCAT_TAG = "WelraroDuty"

    /**
     * Applied before `JWT` in `mask`, so any 64+ hex run is already `[masked]` when the token
     * pattern is tried.
     */
    private val HEX_RUN = Regex("[0-9a-fA-F]{64,}")
    private val JWT = Regex("eyJ[A-Za-z0-9_-]{4,}\\.[A-Za-z0-9_-]{4,}\\.[A-Za-z0-9_-]*")
    private val LINE_BREAKS = Regex("[\\r\\n]+")

    private val lock = Any()

    /**
     * Null until `init` binds it, and `write` reads it as the signal to choose file output over
     * plain logcat.
     */
    @Volatile private var ring: RingFile? = null
    @Volatile private var label: String = PROCESS_LABELS[0]
    @Volatile private var mirror = false

    /**
     * `SimpleDateFormat` holds mutable state, so it is only touched inside `synchronized(lock)` in
     * `write`.
     */
    private val stampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Idempotent: binds this process's ring file. */
    fun init(ctx: Context) {
        try {
            // Already bound: nothing to do.
            if (ring != null) return
            // Prefer the application context when one is available.
            val app = ctx.applicationContext ?: ctx
            val proc = if (DutyProcess.isDuty(app)) PROCESS_LABELS[1] else PROCESS_LABELS[0]
            val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val dir = app.noBackupFilesDir
            synchronized(lock) {
                // Second check under the lock, so two racing `init` calls bind only one ring and
                // set `label` and `mirror` once.
                if (ring != null) return
                label = proc
                mirror = debuggable
                ring = RingFile(dir, fileName(proc), MAX_LINES)
            }
        } catch (t: Throwable) {
            // On failure `ring` stays null, so later writes keep going to logcat instead of the
            // file.
            logcat('E', "duty_log", "init failed: ${t.javaClass.simpleName}")
        }
    }

    fun i(tag: String, detail: String = "") = write('I', tag, detail)
    fun w(tag: String, detail: String = "") = write('W', tag, detail)

    fun e(tag: String, t: Throwable? = null, detail: String = "") {
        // Joins `detail` and the throwable description with a space, dropping whichever is empty,
        // so `e("x", t)` logs only the description.
        val d = if (t == null) detail else listOf(detail, describe(t)).filter { it.isNotEmpty() }.joinToString(" ")
        write('E', tag, d)
    }

    /** Merged snapshot of every process's ring. */
    fun read(ctx: Context): String = try {
        val app = ctx.applicationContext ?: ctx
        val dir = app.noBackupFilesDir
        // Each label's lines are read as their own chunk and merged, so lines from both processes
        // come out interleaved by stamp.
        merge(PROCESS_LABELS.map { RingFile(dir, fileName(it), MAX_LINES).readAll() }).joinToString("\n")
    } catch (t: Throwable) {
        "duty log unreadable: ${t.javaClass.simpleName}"
    }

    /** Redacts hex runs of 64 or more chars and JWT shapes. */
    fun mask(text: String): String = text
        .replace(HEX_RUN, "[masked]")
        .replace(JWT, "[jwt]")

    private fun write(level: Char, tag: String, detail: String) {
        try {
            val file = ring
            if (file == null) {
                // With no ring, the entry goes to logcat unstamped, whatever the build flags, but
                // is still flattened and masked.
                logcat(level, tag, mask(flatten(detail)))
                return
            }
            val wall = System.currentTimeMillis()
            val mono = SystemClock.elapsedRealtime()
            val line: String
            synchronized(lock) {
                // The zone is reapplied on every write, so a change of the device's default zone
                // shows up in the next stamp.
                val stamp = stampFormat.apply { timeZone = TimeZone.getDefault() }.format(Date(wall))
                line = line(stamp, mono, label, android.os.Process.myPid(), level, tag, detail)
                file.append(line)
            }
            // Mirrors the finished, masked line outside the lock, only when `init` found the app
            // debuggable.
            if (mirror) logcat(level, tag, line)
        } catch (_: Throwable) {
        }
    }

    private fun logcat(level: Char, tag: String, msg: String) {
        try {
            val full = "$tag: $msg"
            when (level) {
                'E' -> Log.e(LOGCAT_TAG, full)
                'W' -> Log.w(LOGCAT_TAG, full)
                else -> Log.i(LOGCAT_TAG, full)
            }
        } catch (_: Throwable) {
        }
    }

    internal fun fileName(processLabel: String) = "duty-log.$processLabel.txt"

    internal fun line(
        stamp: String,
        elapsedMs: Long,
        process: String,
        pid: Int,
        level: Char,
        tag: String,
        detail: String,
    ): String {
        val body = "$stamp [$elapsedMs] $process/$pid $level $tag".let {
            if (detail.isEmpty()) it else "$it: $detail"
        }
        val flat = mask(flatten(body))
        // A 700-char line becomes its first 599 chars plus "…", exactly 600.
        return if (flat.length <= MAX_LINE_CHARS) flat else flat.take(MAX_LINE_CHARS - 1) + "…"
    }

    /**
     * A whole run of CR/LF collapses into one separator, so "a\r\n\nb" becomes "a | b" and an
     * entry stays on one stored line.
     */
    internal fun flatten(text: String): String = LINE_BREAKS.replace(text, " | ")

    private fun describeHead(t: Throwable): String = t.javaClass.name + (t.message?.let { ": $it" } ?: "")

    /** Class/message plus four top frames (class.method:line) plus cause one level deep. */
    internal fun describe(t: Throwable): String {
        val frames = t.stackTrace.take(FRAMES)
            .joinToString(" < ") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        // Only the cause's class and message are added, and a throwable that is its own cause is
        // skipped.
        val cause = t.cause?.takeIf { it !== t }?.let { " / cause ${describeHead(it)}" }.orEmpty()
        // Yields e.g. "java.io.IOException: x @ A.f:12 < B.g:40 / cause ...", and the " @ " part
        // is omitted when there are no frames.
        return "${describeHead(t)}${if (frames.isEmpty()) "" else " @ $frames"}$cause"
    }

    internal fun merge(chunks: List<List<String>>): List<String> {
        val idx = IntArray(chunks.size)
        val out = ArrayList<String>(chunks.sumOf { it.size })
        while (true) {
            var best = -1
            for (c in chunks.indices) {
                if (idx[c] >= chunks[c].size) continue
                // Stamps are fixed-width and zero-padded, so string order is time order. The
                // strict `<` makes ties go to the earlier chunk, so "main" precedes "duty" at
                // equal stamps. Each chunk must already be in stamp order.
                if (best < 0 || stampOf(chunks[c][idx[c]]) < stampOf(chunks[best][idx[best]])) best = c
            }
            if (best < 0) break
            // Advances only the chosen chunk's cursor, and the loop ends when every cursor has
            // passed its chunk's end.
            out.add(chunks[best][idx[best]++])
        }
        return out
    }

    private fun stampOf(line: String): String = line.take(STAMP_CHARS)
}

/*
 * Records why the duty process died and how it started, merging the system's exit and start
 * records with a crash journal the app writes itself. installCrashHandler chains a default
 * uncaught-exception handler. That handler appends one JSON line per crash to a file in
 * noBackupFilesDir, flips a running status file to blocked, and then passes the death on. The
 * readers (exits, recentExits, isCrashLoop) read both journal files and parse them line by line.
 * withCrashes then folds each crash into the system records, while crashLoopVerdict ages the
 * crashes against a persisted LoopMark so that one loop is reported only once. markOnDuty sets
 * onDutyNow, which goes into journal lines, and the process state summary, which onDutyFrom later
 * decodes from exit records.
 */
package com.welraro.duty.probe

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ApplicationStartInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import com.welraro.duty.DutyLog
import com.welraro.duty.DutyProcess
import com.welraro.duty.DutyStore
import com.welraro.duty.Fix
import com.welraro.duty.StatusState
import com.welraro.duty.net.ExitInfo
import com.welraro.duty.net.StartInfo
import com.welraro.duty.optBoolOrNull
import com.welraro.duty.optIntOrNull
import com.welraro.duty.optLongOrNull
import com.welraro.duty.optStringOrNull

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.abs
import kotlin.math.max
import kotlin.system.exitProcess

import org.json.JSONException
import org.json.JSONObject

/**
 * Why our process died — the best the OS tells us (ApplicationExitInfo, API 30+), plus
 * our own uncaught-crash journal.
 *
 * Exit reasons are diagnostics: every read is guarded and degrades to "nothing to show".
 */
internal object ExitReasons {
    /**
     * Journal file name; each line holds one JSON object written by crashLine. With OLDER_SUFFIX
     * appended, it names the rolled-over file.
     */
    const val CRASH_FILE = "duty-crash.log"
    private const val OLDER_SUFFIX = ".1"

    // ApplicationExitInfo reason codes, by value.
    const val REASON_CRASH = 4 // uncaught JVM exception
    /**
     * Compared against ExitInfo.reason in userStoppedTwice.
     */
    const val REASON_USER_REQUESTED = 10
    /**
     * Upper bound on system exit records requested per read.
     */
    const val EXIT_HISTORY = 16
    /**
     * Start records requested before filtering to the duty process; MAX_STARTS caps what is kept
     * after that filter.
     */
    private const val START_HISTORY = 10
    const val MAX_STARTS = 5

    /** Longest stack kept per journaled crash, in chars. */
    const val MAX_STACK = 2000

    // Past this size the crash journal rolls over to the older file.
    const val CRASH_FILE_MAX_BYTES = 32 * 1024L

    @Volatile private var handlerInstalled = false

    /** Two crashes closer together than this count as a crash loop. */
    const val QUICK_CRASH_MS = 60_000L

    const val SAME_DEATH_MS = 60_000L

    /** Crash-loop detection: this many crashes inside the window count as a loop. */
    const val CRASH_LOOP_COUNT = 3
    /**
     * Ten minutes.
     */
    const val CRASH_LOOP_WINDOW_MS = 10 * 60_000L

    /** One journaled uncaught crash. `boot` namespaces `elapsed` (monotonic clocks reset). */
    internal data class Crash(val wallMs: Long, val elapsedMs: Long, val boot: Int, val pid: Int,
        val onDuty: Boolean, val thread: String?, val stack: String)

    /** The crash a crash-loop verdict was served for. */
    data class LoopMark(val boot: Int, val elapsedMs: Long, val wallMs: Long)

    /**
     * Chain an uncaught-exception handler that journals the crash, then hands it on to the
     * previous handler (the system crash dialog / process death stays intact).
     *
     * Only acts on the `:duty` process. Every step inside is guarded: the handler runs while
     * the process is dying, and nothing thrown here may keep the death from the previous
     * handler.
     */
    fun installCrashHandler(ctx: Context) {
        // The application context is kept, since the handler outlives the caller.
        val app = ctx.applicationContext ?: ctx
        // The flag stops a second install from chaining this handler onto itself, which would
        // journal each crash twice.
        if (handlerInstalled || !DutyProcess.isDuty(app)) return
        handlerInstalled = true
        // Resolved up front, so the dying process has as little as possible left to do.
        val filesDir = app.noBackupFilesDir
        // Read once at install; 0 when unreadable, which makes loop detection fall back to
        // wall-clock ages.
        val boot = bootCount(app)
        // Captured before replacement so the death can be handed on afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // The crash goes to disk first, so it survives even if logging or the status step
                // fails.
                appendCrash(filesDir, boot, thread.name, error)
                DutyLog.e("uncaught", error, thread.name)
            }
            // Tell the page right away that duty is no longer running.
            runCatching {
                // A separate runCatching, so a failed journal write does not skip the status flip,
                // and a malformed status file cannot block the hand-off below.
                if (markStatusNotRunning(filesDir)) {
                    // Broadcast only when the status file actually changed.
                    app.sendBroadcast(Intent("com.welraro.duty.STATUS")
                        .setPackage(app.packageName))
                }
            }
            // The previous handler runs on every path, so normal process death is kept.
            if (previous != null) previous.uncaughtException(thread, error)
            else {
                // No previous handler: end the process ourselves.
                android.os.Process.killProcess(android.os.Process.myPid())
                // Reached only if killProcess returns.
                exitProcess(10)
            }
        }
    }

    /**
     * Process name given to synthesized crash records.
     */
    private fun dutyProcessName(ctx: Context): String = ctx.packageName + ":duty"

    /**
     * Any RuntimeException reads as boot 0, meaning unknown boot.
     */
    internal fun bootCount(ctx: Context): Int = try {
        Settings.Global.getInt(ctx.contentResolver, "boot_count", 0)
    } catch (e: RuntimeException) { 0 }

    /** Appends one crash line, rolling the journal over to the older file when it is full. */
    private fun appendCrash(dir: File, boot: Int, thread: String, error: Throwable) {
        // Wall time, elapsed time and boot are all recorded, so later readers can age the crash in
        // whichever clock applies.
        val line = crashLine(Crash(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot,
            android.os.Process.myPid(), onDutyNow, thread, error.stackTraceToString()))
        val file = File(dir, CRASH_FILE)
        // Checked before the append, so a file can exceed the limit by one line before it rolls.
        if (file.length() > CRASH_FILE_MAX_BYTES) {
            // After rolling, the next append starts a fresh current file.
            file.renameTo(File(dir, "$CRASH_FILE$OLDER_SUFFIX"))
        }
        // Opened in append mode, so earlier lines are kept.
        FileOutputStream(file, true).use { out ->
            out.write(line.toByteArray(Charsets.UTF_8))
            // Forces the bytes to storage before the process dies.
            out.fd.sync()
        }
    }

    /**
     * Flip a running status (on / awaiting key) in the status file to blocked, via a
     * same-dir rename. True when the file was rewritten.
     */
    private fun markStatusNotRunning(filesDir: File): Boolean {
        val file = File(filesDir, "duty-status.json")
        // No status file means nothing to flip, so there is no broadcast.
        if (!file.exists()) return false
        val status = JSONObject(file.readText(Charsets.UTF_8))
        val state = status.optStringOrNull("state")
        // Only on and awaiting-key count as running; any other state is left alone.
        if (state != StatusState.ON.wire && state != StatusState.AWAITING_KEY.wire) return false
        status.put("state", StatusState.BLOCKED.wire)
        // Writing to a temp file and renaming it means a reader sees either the old file or the
        // whole new one.
        val tmp = File(filesDir, "duty-status.json.crash.tmp")
        FileOutputStream(tmp).use { out ->
            out.write(status.toString().toByteArray(Charsets.UTF_8))
        }
        // On rename failure the temp file is removed and false returned, so no broadcast follows.
        if (tmp.renameTo(file)) return true
        tmp.delete()
        return false
    }

    /** Journaled crashes, older file first. */
    private fun readCrashes(ctx: Context): List<Crash> {
        val dir = ctx.noBackupFilesDir
        // Older file first; callers that need order sort by age or timestamp anyway.
        return listOf(File(dir, "$CRASH_FILE$OLDER_SUFFIX"), File(dir, CRASH_FILE))
            .flatMap { f ->
                try {
                    // An unreadable file logs a warning and contributes no crashes; the other file
                    // is still read.
                    if (f.exists()) parseCrashes(f.readText()) else emptyList()
                } catch (e: IOException) { DutyLog.w("crash_log_unreadable", e.javaClass.simpleName); emptyList() }
            }
    }

    /**
     * Thread names are cut to 64 chars. The stack is masked before being cut to MAX_STACK, and
     * putOpt omits a null thread. The trailing newline keeps one object per line for parseCrashes.
     */
    internal fun crashLine(c: Crash): String = JSONObject()
        .put("wall", c.wallMs).put("elapsed", c.elapsedMs).put("boot", c.boot).put("pid", c.pid)
        .put("duty", c.onDuty).putOpt("thread", c.thread?.take(64))
        .put("stack", DutyLog.mask(c.stack).take(MAX_STACK)) // the crash line must not leak
        .toString() + "\n"

    internal fun parseCrashes(text: String): List<Crash> =
        text.lineSequence().mapNotNull(::parseCrash).toList()

    private fun parseCrash(line: String): Crash? {
        // Blank lines, including the empty tail after the last newline, are skipped.
        if (line.isBlank()) return null
        val o = try {
            // Malformed JSON yields null, so a torn line from a dying write drops only itself.
            JSONObject(line)
        } catch (e: JSONException) { return null }
        // Lines without wall or elapsed time are dropped; other fields fall back to defaults.
        val wall = o.optLongOrNull("wall") ?: return null
        val elapsed = o.optLongOrNull("elapsed") ?: return null
        return Crash(
            wallMs = wall,
            elapsedMs = elapsed,
            boot = o.optIntOrNull("boot") ?: 0,
            pid = o.optIntOrNull("pid") ?: 0,
            onDuty = o.optBoolOrNull("duty") ?: false,
            thread = o.optStringOrNull("thread"),
            stack = o.optStringOrNull("stack") ?: ""
        )
    }

    /** The crash-loop verdict over the journal, measured against the stored mark. */
    internal fun isCrashLoop(ctx: Context, boot: Int, nowWallMs: Long): LoopMark? =
        crashLoopVerdict(readCrashes(ctx), boot, SystemClock.elapsedRealtime(), nowWallMs,
            loopMarkFrom(DutyStore.crashLoopMark(ctx)))

    /** Mark a verdict's crash as served — persisted, survives the process. */
    internal fun markCrashLoopHandled(ctx: Context, verdict: LoopMark) =
        DutyStore.setCrashLoopMark(ctx, loopMarkJson(verdict))

    /**
     * Boolean form of crashLoopVerdict, for callers that need no mark.
     */
    internal fun crashLoop(crashes: List<Crash>, boot: Int, nowElapsedMs: Long,
        nowWallMs: Long, handled: LoopMark? = null): Boolean =
        crashLoopVerdict(crashes, boot, nowElapsedMs, nowWallMs, handled) != null

    /**
     * The loop, or null. Triggers: [CRASH_LOOP_COUNT] crashes inside [CRASH_LOOP_WINDOW_MS],
     * or two consecutive crashes closer together than [QUICK_CRASH_MS], the newer of them
     * inside the window.
     *
     * `handled` is the crash the last verdict was served for: unless the newest crash is
     * newer than it, there is no verdict.
     */
    internal fun crashLoopVerdict(crashes: List<Crash>, boot: Int, nowElapsedMs: Long,
        nowWallMs: Long, handled: LoopMark?): LoopMark? {
        // Pairs each crash with its age. With a known boot, crashes from other boots are dropped.
        // Negative ages, meaning crashes after now, are dropped in either mode.
        val ages = crashes.mapNotNull { c ->
            when {
                // With a known boot, only crashes of this boot count, aged by elapsed time.
                boot > 0 -> (nowElapsedMs - c.elapsedMs).takeIf { c.boot == boot }
                // Unknown boot: wall age only.
                else -> nowWallMs - c.wallMs
            }?.takeIf { it >= 0 }?.let { c to it }
        }.sortedBy { it.second }
        // Ages are sorted ascending, so fresh is the newest crash; an empty list gives no verdict.
        val (fresh, _) = ages.firstOrNull() ?: return null
        // A mark lying in the future of the current clocks is ignored.
        val handledNewest = handled?.takeIf { h ->
            when {
                // A mark from another boot always counts as past. A same-boot mark counts only if
                // its elapsed time is not ahead of now.
                boot > 0 && h.boot > 0 -> h.boot != boot || h.elapsedMs <= nowElapsedMs
                else -> h.wallMs <= nowWallMs
            }
        }
        // A served mark suppresses the verdict until a strictly newer crash appears.
        if (handledNewest != null && !newerThan(fresh, handledNewest, boot)) return null
        val agesMs = ages.map { it.second }
        // Example: boot 5, now elapsed 1_000_000, crashes at 950_000 and 900_000 give ages 50_000
        // and 100_000. Only two lie in the window, so the count test fails. The pair differs by
        // 50_000, which is under 60_000, so this is a burst.
        val burst = agesMs.count { ageMs -> ageMs <= CRASH_LOOP_WINDOW_MS } >= CRASH_LOOP_COUNT ||
            agesMs.zipWithNext().any { (a, b) -> a <= CRASH_LOOP_WINDOW_MS &&
                b - a < QUICK_CRASH_MS }
        // The mark names the newest crash, so persisting it suppresses this same loop next time.
        return if (burst) LoopMark(fresh.boot, fresh.elapsedMs, fresh.wallMs) else null
    }

    /** Is this crash strictly newer than the mark, in whichever clock still speaks? */
    private fun newerThan(c: Crash, mark: LoopMark, boot: Int): Boolean =
        if (boot > 0 && mark.boot > 0) mark.boot != c.boot || c.elapsedMs > mark.elapsedMs
        else c.wallMs > mark.wallMs

    /** The verdict's shape as persisted — timestamps only. */
    internal fun loopMarkJson(m: LoopMark): JSONObject =
        JSONObject().put("boot", m.boot).put("elapsed", m.elapsedMs).put("wall", m.wallMs)

    /** Inverse of [loopMarkJson]; null when elapsed or wall time is missing. */
    internal fun loopMarkFrom(o: JSONObject?): LoopMark? {
        // No stored mark means no crash has been served yet.
        if (o == null) return null
        // A missing boot reads as 0, which forces wall-clock comparison in crashLoopVerdict and
        // newerThan.
        val boot = o.optIntOrNull("boot") ?: 0
        val elapsed = o.optLongOrNull("elapsed") ?: return null
        val wall = o.optLongOrNull("wall") ?: return null
        return LoopMark(boot, elapsed, wall)
    }

    /**
     * Merges the crash journal into the system's exit records: a crash matching a duty
     * record without a stack (same pid, within [SAME_DEATH_MS]) attaches its stack there;
     * otherwise a CRASH record is synthesized for it. Pure.
     */
    internal fun withCrashes(recorded: List<ExitInfo>, crashes: List<Crash>, dutyProcess: String,
        nowWallMs: Long): List<ExitInfo> {
        // Works on a mutable copy; the caller's list is not changed.
        val merged = recorded.toMutableList()
        // Each crash either fills one record's missing stack or becomes its own record. The `crash
        // == null` check means a record takes at most one stack. Example: a record at ts 1_000_000
        // with pid 1234, and a crash at wall 1_030_000 with pid 1234, differ by 30_000 ≤ 60_000,
        // so the stack is attached.
        val synthesized = crashes.mapNotNull { c ->
            val index = merged.indexOfFirst { e ->
                e.isDuty && e.pid == c.pid && e.crash == null &&
                    abs(e.ts - c.wallMs) <= SAME_DEATH_MS
            }
            when {
                // The null keeps the attached crash out of the synthesized list.
                index >= 0 -> { merged[index] = merged[index].copy(crash = c.stack); null }
                // A crash without a known pid gets no record of its own.
                c.pid <= 0 -> null
                else -> ExitInfo(
                    ts = c.wallMs, pid = c.pid, agoMs = max(0L, nowWallMs - c.wallMs),
                    reason = REASON_CRASH, name = reasonName(REASON_CRASH),
                    process = dutyProcess,
                    description = c.thread?.let { "uncaught in $it" },
                    onDuty = c.onDuty, crash = c.stack
                )
            }
        }
        // Synthesized records are appended unsorted; exits and recentExits sort by ts.
        return merged + synthesized
    }

    /** The system's exits for our package; `agoMs` is measured against `nowWallMs`. */
    private fun systemExits(ctx: Context, nowWallMs: Long): List<ExitInfo> {
        // ApplicationExitInfo exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return emptyList()
        return try {
            // Pid 0 asks for exits of every process in the package; duty filtering happens later
            // through isDuty.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, EXIT_HISTORY)
                .mapNotNull { exitInfo(it, nowWallMs) }
        } catch (e: RuntimeException) { DutyLog.w("exits_failed", e.javaClass.simpleName); emptyList() }
    }

    /** Exits after [afterTs], journaled crashes merged in, newest first. */
    fun exits(ctx: Context, afterTs: Long, nowWallMs: Long): List<ExitInfo> =
        withCrashes(systemExits(ctx, nowWallMs), readCrashes(ctx), dutyProcessName(ctx), nowWallMs)
            .filter { it.ts > afterTs }
            .sortedByDescending { it.ts }

    private fun exitInfo(e: ApplicationExitInfo, nowWallMs: Long): ExitInfo? {
        // Ages are clamped at zero, so a timestamp ahead of the wall clock reads as age 0.
        if (Build.VERSION.SDK_INT < 30) return null // compat: callers are already gated
        return ExitInfo(
            ts = e.timestamp,
            pid = e.pid,
            agoMs = max(0L, nowWallMs - e.timestamp),
            reason = e.reason,
            name = reasonName(e.reason),
            status = e.status,
            importance = e.importance,
            process = e.processName,
            description = e.description,
            onDuty = onDutyFrom(e.processStateSummary)
        )
    }

    private fun startInfo(s: ApplicationStartInfo, pkg: String, nowNanos: Long): StartInfo? {
        // Start records exist only from API 35, and only duty-process starts are kept.
        if (Build.VERSION.SDK_INT < 35 || !DutyProcess.isDutyName(s.processName, pkg)) return null
        // Startup timestamp key 0, in elapsed-realtime nanos.
        val startedNanos = s.startupTimestamps[0] ?: return null
        // Missing, nonpositive or future timestamps drop the record. Example: a start
        // 5_000_000_000 ns ago yields an age of 5000 ms.
        if (startedNanos <= 0L || startedNanos > nowNanos) return null
        return StartInfo((nowNanos - startedNanos) / Fix.NANOS_PER_MS, s.reason,
            startReasonName(s.reason), s.wasForceStopped())
    }

    /**
     * How the last duty-process starts came to be. Android 15+ only; a failing system call
     * degrades to an empty list.
     */
    fun starts(ctx: Context, nowWallMs: Long): List<StartInfo> {
        if (Build.VERSION.SDK_INT < 35) return emptyList()
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return emptyList()
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        return try {
            // Non-duty records are filtered out before take, so up to MAX_STARTS duty starts come
            // from the START_HISTORY fetched.
            am.getHistoricalProcessStartReasons(START_HISTORY)
                .mapNotNull { startInfo(it, ctx.packageName, nowNanos) }
                .take(MAX_STARTS)
        } catch (e: RuntimeException) { DutyLog.w("starts_failed", e.javaClass.simpleName); emptyList() }
    }

    /**
     * Publish our duty state as the process state summary, so the next exit record can
     * tell whether we died on duty.
     */
    fun markOnDuty(ctx: Context, onDuty: Boolean) {
        // Set before the API check, so journal lines carry the duty flag on every version.
        onDutyNow = onDuty
        if (Build.VERSION.SDK_INT < 30) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        try {
            // A failure only loses the diagnostic; duty state in onDutyNow is already set.
            am.setProcessStateSummary(if (onDuty) ON_DUTY else OFF_DUTY)
        } catch (e: RuntimeException) { DutyLog.w("state_summary_failed", e.javaClass.simpleName) } // diagnostics only
    }

    /**
     * True when the latest duty exit was user-requested and at least two user-requested
     * duty exits fall within [withinMs] of now.
     */
    fun userStoppedTwice(ctx: Context, withinMs: Long, nowWallMs: Long): Boolean =
        userStoppedTwice(systemExits(ctx, nowWallMs), withinMs, nowWallMs)

    /**
     * Only duty exits count, newest first.
     */
    internal fun userStoppedTwice(exits: List<ExitInfo>, withinMs: Long, nowWallMs: Long): Boolean {
        val duty = exits.filter { it.isDuty }.sortedByDescending { it.ts }
        val latest = duty.firstOrNull() ?: return false
        // If the newest duty exit was not user-requested, older user stops do not matter.
        if (latest.reason != REASON_USER_REQUESTED) return false
        // Example: withinMs 3_600_000, with user-requested duty exits 10_000 and 900_000 ms ago,
        // gives a count of 2, so true. Exits with a negative age fall outside the range.
        return duty.count { it.reason == REASON_USER_REQUESTED &&
            (nowWallMs - it.ts) in 0..withinMs } >= 2
    }

    /** All known exits for the report card as page-safe maps, newest first. */
    fun recentExits(ctx: Context): List<Map<String, Any?>> {
        // One timestamp for both the ages and the synthesized records, so they agree.
        val now = System.currentTimeMillis()
        return withCrashes(systemExits(ctx, now), readCrashes(ctx), dutyProcessName(ctx), now)
            .sortedByDescending { it.ts }.map(::toJs)
    }

    /** Decode the process state summary; anything but the on-duty bytes reads as off. */
    internal fun onDutyFrom(summary: ByteArray?): Boolean? = when {
        // A null summary stays null, meaning unknown, distinct from off duty.
        summary == null -> null
        summary.contentEquals(ON_DUTY) -> true
        else -> false
    }

    /**
     * getOrNull also covers negative codes, so any code outside the list reads UNKNOWN; for
     * example, code 10 reads USER_REQUESTED.
     */
    internal fun reasonName(code: Int): String = EXIT_NAMES.getOrNull(code) ?: "UNKNOWN"
    // Unlisted codes read "UNKNOWN".
    internal fun startReasonName(code: Int): String = START_NAMES.getOrNull(code) ?: "UNKNOWN"

    /** Page shape: numbers as doubles. */
    internal fun toJs(e: ExitInfo): Map<String, Any?> = mapOf(
        "at" to e.ts.toDouble(),
        "reason" to e.reason.toDouble(),
        "name" to (e.name ?: reasonName(e.reason)),
        "process" to (e.process ?: ""),
        "description" to e.description,
        "onDuty" to (e.onDuty == true)
    )

    /** Process state summary bytes. */
    private val ON_DUTY = "duty:1".toByteArray(Charsets.US_ASCII)
    /**
     * Only ON_DUTY is checked on decode; these bytes simply read as off.
     */
    private val OFF_DUTY = "duty:0".toByteArray(Charsets.US_ASCII)

    /**
     * Written by markOnDuty and read on whichever thread crashes, hence volatile.
     */
    @Volatile private var onDutyNow = false

    /** Index = ApplicationExitInfo.reason. Unlisted codes map to UNKNOWN by [reasonName]. */
    private val EXIT_NAMES = listOf(
        "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE", "ANR",
        "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE",
        "USER_REQUESTED", "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER",
        "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED"
    )

    /** Index = ApplicationStartInfo.reason. */
    private val START_NAMES = listOf(
        "ALARM", "BACKUP", "BOOT_COMPLETE", "BROADCAST", "CONTENT_PROVIDER", "JOB",
        "LAUNCHER", "LAUNCHER_RECENTS", "OTHER", "PUSH", "SERVICE", "START_ACTIVITY"
    )
}

/*
 * Keeps the Duty engine's persistent state as small files and gives each a typed read and write
 * pair. The session file goes through AtomicFile. Status, alerts, exit cursor, crash mark and flag
 * files are replaced through a pid-named temp file that is renamed over the target. End reasons
 * are appended as JSON lines and read back with a line cursor. One in-process lock serializes file
 * access, the device id is cached after its first read, and the last written flag state is
 * remembered so repeated marks skip the disk.
 */
package com.welraro.duty

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Every file the Duty engine keeps, in a single place:
 *
 * | file                       | what                                |
 * |----------------------------|-------------------------------------|
 * | duty-state.json            | session definition + blocked state (AtomicFile) |
 * | duty-ended.log             | append-only end reasons, one JSON object per line |
 * | duty-status.json           | status object, replaced whole       |
 * | duty-alerts.json           | per-alert last-fired wall times     |
 * | duty-exit-cursor           | exit cursor timestamp               |
 * | duty-crash-loop.json       | crash-loop mark                     |
 * | duty-device-id             | the device's random id (created once) |
 * | duty-flag.json (De)        | on-duty flag in device-protected storage |
 *
 * All but the flag live in the no-backup directory. Plain files are replaced through a
 * temp file and a rename. Read-modify-write sequences are serialized by an in-process lock;
 * it provides no protection against a second process.
 */
object DutyStore {

    const val SESSION_FILE = "duty-state.json"
    const val ENDED_FILE = "duty-ended.log"
    const val STATUS_FILE = "duty-status.json"
    const val ALERTS_FILE = "duty-alerts.json"
    const val EXIT_CURSOR_FILE = "duty-exit-cursor"
    const val CRASH_LOOP_MARK_FILE = "duty-crash-loop.json"
    const val DEVICE_ID_FILE = "duty-device-id"
    const val FLAG_FILE = "duty-flag.json"

    /**
     * These keys sit inside the session JSON next to the SessionConfig fields; only patchSession,
     * markBlocked and setBlockedBackoff keep or set them, while saveSession writes s.toJson() as
     * it is.
     */
    private const val K_BLOCKED = "blocked"
    private const val K_BACKOFF = "backoff"

    /**
     * Matches only the lowercase hyphenated 8-4-4-4-12 hex form; validDeviceId trims and
     * lowercases first, so an uppercase id on disk still passes.
     */
    private val DEVICE_ID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /**
     * One monitor for every read-modify-write in this object; JVM monitors are reentrant, so
     * helpers that lock again inside an outer synchronized block do not deadlock.
     */
    private val lock = Any()

    // ---- session ----

    fun loadSession(ctx: Context): SessionConfig? = SessionConfig.fromJson(readSessionFile(ctx))

    /**
     * The blocked reason and backoff already on disk are not merged in here, unlike patchSession;
     * the flag is marked after the session write, outside the lock.
     */
    @Throws(JSONException::class)
    fun saveSession(ctx: Context, s: SessionConfig) {
        writeSessionFile(ctx, s.toJson())
        markOnDutyFlag(ctx, OnDutyFlag(true, s.lang))
    }

    /** Persist a session while keeping the blocked reason and backoff already on disk. */
    fun patchSession(ctx: Context, s: SessionConfig) {
        // The read and the write share one lock hold, so no other in-process writer can land
        // between them and lose the carried-over keys.
        synchronized(lock) {
            val previous = readSessionFile(ctx)
            val merged = s.toJson()
            // A stored value replaces whatever s.toJson() produced for the same key; an absent key
            // leaves the new JSON untouched.
            previous?.optStringOrNull(K_BLOCKED)
                ?.let { merged.put(K_BLOCKED, it) }
            previous?.optIntOrNull(K_BACKOFF)
                ?.let { merged.put(K_BACKOFF, it) }
            writeSessionFile(ctx, merged)
        }
        markOnDutyFlag(ctx, OnDutyFlag(true, s.lang))
    }

    /** Erase the session, then the De on-duty flag. */
    fun clearSession(ctx: Context) {
        // AtomicFile.delete removes the session file together with its backup.
        synchronized(lock) { AtomicFile(sessionFile(ctx)).delete() }
        markOnDutyFlag(ctx, null)
    }

    fun markBlocked(ctx: Context, reason: BlockReason) {
        synchronized(lock) {
            // Returns without writing unless a readable session file parses as a SessionConfig, so
            // no block mark exists without a session.
            val obj = readSessionFile(ctx)?.takeIf { SessionConfig.fromJson(it) != null } ?: return
            // A different block reason starts the backoff over.
            if (obj.optStringOrNull(K_BLOCKED) != reason.wire) {
                obj.put(K_BACKOFF, 0)
            }
            // JSONObject.put returns the same object. Example: stored blocked "a" with backoff 3
            // and a new reason "b" gives backoff 0 and blocked "b"; the same reason "a" keeps
            // backoff 3.
            writeSessionFile(ctx, obj.put(K_BLOCKED, reason.wire))
        }
    }

    /**
     * A missing file, a missing key or a negative stored value all read as 0.
     */
    fun blockedBackoff(ctx: Context): Int =
        readSessionFile(ctx)?.optIntOrNull(K_BACKOFF)?.coerceAtLeast(0) ?: 0

    fun setBlockedBackoff(ctx: Context, step: Int) {
        synchronized(lock) {
            // Same session guard as markBlocked; a step of -2 is stored as 0.
            val obj = readSessionFile(ctx)?.takeIf { SessionConfig.fromJson(it) != null } ?: return
            writeSessionFile(ctx, obj.put(K_BACKOFF, step.coerceAtLeast(0)))
        }
    }

    /**
     * Unlike the writers, this reads the blocked key without checking that the rest of the file is
     * a valid session.
     */
    fun blocked(ctx: Context): BlockReason? =
        readSessionFile(ctx)?.let { BlockReason.fromWire(it.optStringOrNull(K_BLOCKED)) }

    // ---- status ----

    fun writeStatus(ctx: Context, status: JSONObject) {
        // The status file is written without fsync, so after a power loss it may hold older
        // contents.
        replaceFile(File(dir(ctx), STATUS_FILE), status.toString().toByteArray(), false)
    }

    fun readStatus(ctx: Context): JSONObject? = readJson(File(dir(ctx), STATUS_FILE))

    // ---- end reasons: append-only JSONL ----

    fun appendEnded(ctx: Context, reason: EndReason, dutyId: String?, atWallMs: Long) {
        // This append path does not use replaceFile; the file only grows, and the newline repair
        // plus the write happen under the lock.
        val f = File(dir(ctx), ENDED_FILE)
        synchronized(lock) {
            try {
                // A crash can leave the last line torn (no trailing newline). Healing it here
                // means every append starts on a fresh line.
                val line = buildString {
                    if (f.endsMidLine()) append('\n')
                    append(formatEnded(reason, dutyId, atWallMs))
                }
                // Append mode plus fd.sync makes the line durable before the lock is released.
                FileOutputStream(f, /*append=*/true).use {
                    it.write(line.toByteArray(Charsets.UTF_8)); it.fd.sync()
                }
            } catch (e: IOException) {
                DutyLog.e("store_ended_append", e)
            }
        }
    }

    /** Every parsable entry after the first [cursor] lines. Read failure → empty. */
    fun endedSince(ctx: Context, cursor: Int): List<EndedLine> = readEnded(ctx, cursor) ?: emptyList()

    /** null = the file could not be read. A torn last line (no trailing newline) is skipped. */
    fun readEnded(ctx: Context, cursor: Int): List<EndedLine>? {
        // A missing file becomes an empty string, so readEnded returns an empty list; only an
        // IOException gives null.
        val text = try {
            val f = File(dir(ctx), ENDED_FILE)
            if (f.exists()) f.readText(Charsets.UTF_8) else ""
        } catch (e: IOException) {
            DutyLog.w("store_ended_read", e.javaClass.simpleName)
            return null
        }
        return parseEnded(text, cursor)
    }

    /**
     * File.length gives the size in bytes, or 0 for a missing file, not a count of lines.
     */
    fun endedLength(ctx: Context): Long = File(dir(ctx), ENDED_FILE).length()

    // ---- device identity ----

    @Volatile private var cachedDeviceId: String? = null

    /**
     * Double-checked caching: the volatile field is read without the lock, then read again under
     * it, so only one caller reads or creates the file.
     */
    fun deviceId(ctx: Context): String {
        cachedDeviceId?.let { return it }
        synchronized(lock) {
            cachedDeviceId?.let { return it }
            val f = File(dir(ctx), DEVICE_ID_FILE)
            // readDeviceId returns null for a missing, unreadable or malformed file, and any of
            // these leads to creation.
            val id = readDeviceId(f) ?: createDeviceId(f)
            cachedDeviceId = id
            return id
        }
    }

    // ---- on-duty flag ----

    @Volatile private var writtenFlag: OnDutyFlag? = null
    @Volatile private var flagKnown = false

    /** Writes the flag only for an on-duty value, deletes it otherwise; skips when the last
     *  successful write already left the same state. */
    fun markOnDutyFlag(ctx: Context, flag: OnDutyFlag?) {
        // The check, the disk change and the cache update share one lock hold, so concurrent marks
        // cannot leave the cache saying the opposite of the file.
        synchronized(lock) {
            // Any value that is not on duty becomes null, which means the file is deleted.
            val onFlag = flag?.takeIf { it.onDuty }
            // flagKnown stays false until the first successful write or delete, so the first call
            // in a process always touches the disk.
            if (flagKnown && writtenFlag == onFlag) return
            val file = flagFile(ctx)
            // A flag file that is already absent counts as a successful delete.
            val ok = if (onFlag == null) !file.exists() || file.delete()
                     else replaceFile(file, flagJson(onFlag).toByteArray(Charsets.UTF_8), true)
            // The cache changes only on success, so a failed write is tried again on the next call.
            if (ok) { writtenFlag = onFlag; flagKnown = true }
        }
    }

    /** null = not on duty (or unreadable). */
    fun onDutyFlag(ctx: Context): OnDutyFlag? = parseFlag(readJson(flagFile(ctx)))

    // ---- rate-limited alerts ----

    fun lastAlertAt(ctx: Context, alert: Alert): Long? =
        readJson(File(dir(ctx), ALERTS_FILE))?.optLongOrNull(alert.name)

    /**
     * Reads, merges and writes under one lock; a missing or corrupt file starts from an empty
     * object, so a corrupt file loses its other alert times.
     */
    fun setLastAlertAt(ctx: Context, alert: Alert, atWallMs: Long) {
        val f = File(dir(ctx), ALERTS_FILE)
        synchronized(lock) {
            val o = readJson(f) ?: JSONObject()
            replaceFile(f, o.put(alert.name, atWallMs).toString().toByteArray(), false)
        }
    }

    // ---- exit cursor ----

    fun exitCursor(ctx: Context): Long = try {
        // A missing, non-numeric or unreadable file gives 0, and a negative stored value also
        // becomes 0.
        File(dir(ctx), EXIT_CURSOR_FILE).takeIf { it.exists() }?.readText(Charsets.UTF_8)
            ?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
    } catch (e: IOException) { 0L }

    fun setExitCursor(ctx: Context, ts: Long) {
        replaceFile(File(dir(ctx), EXIT_CURSOR_FILE),
            ts.coerceAtLeast(0L).toString().toByteArray(), false)
    }

    // ---- crash-loop mark ----

    fun crashLoopMark(ctx: Context): JSONObject? = readJson(File(dir(ctx), CRASH_LOOP_MARK_FILE))

    fun setCrashLoopMark(ctx: Context, mark: JSONObject) {
        replaceFile(File(dir(ctx), CRASH_LOOP_MARK_FILE), mark.toString().toByteArray(), false)
    }

    /**
     * Gives the same temp name that replaceFile uses when this pid writes the status file.
     */
    fun statusTempName(pid: Int): String = tempName(STATUS_FILE, pid)

    // ---- parsing / formatting ----

    /** Entries from complete lines only (up to the last newline), skipping the first [after]
     *  lines; an out-of-range [after] reads from the start. Line numbers are 1-based. */
    fun parseEnded(text: String, after: Int): List<EndedLine> {
        // Text after the last newline is a torn line and is ignored. Example: "a\nb\nc" gives the
        // lines ["a","b"], and "c" is dropped.
        val end = text.lastIndexOf('\n')
        if (end < 0) return emptyList()
        val lines = text.substring(0, end).split('\n')
        val start = if (after < 0 || after > lines.size) 0 else after
        return (start until lines.size).mapNotNull { parseEndedLine(it + 1, lines[it]) }
    }

    /**
     * Temp names include the pid, so writers in different processes never share a temp file.
     */
    internal fun tempName(base: String, pid: Int): String = "$base.$pid.tmp"

    /**
     * Each entry ends in its own newline; a null dutyId is written as JSON null, not left out.
     */
    internal fun formatEnded(reason: EndReason, dutyId: String?, atWallMs: Long): String =
        "${JSONObject().put("reason", reason.wire).put("at", atWallMs)
            .put("dutyId", dutyId ?: JSONObject.NULL)}\n"

    internal fun validDeviceId(text: String?): String? =
        text?.trim()?.lowercase(Locale.ROOT)?.takeIf { DEVICE_ID.matches(it) }

    internal fun flagJson(flag: OnDutyFlag): String =
        JSONObject().put("onDuty", flag.onDuty).put("lang", flag.lang.wire).toString()

    /**
     * Only an explicit onDuty true yields a flag; the language is always resolved through
     * Language.fromWire, even when lang is missing.
     */
    internal fun parseFlag(o: JSONObject?): OnDutyFlag? =
        o?.takeIf { it.optBoolOrNull("onDuty") == true }
            ?.let { OnDutyFlag(true, Language.fromWire(it.optStringOrNull("lang"))) }

    /**
     * n is the 1-based line number. Blank lines, non-JSON lines, unknown reasons and a missing
     * "at" are skipped, but they still count toward numbering.
     */
    private fun parseEndedLine(n: Int, line: String): EndedLine? {
        if (line.isBlank()) return null
        val obj = try {
            JSONObject(line)
        } catch (_: JSONException) {
            return null
        }
        val reason = EndReason.fromWire(obj.optStringOrNull("reason")) ?: return null
        val at = obj.optLongOrNull("at") ?: return null
        return EndedLine(n, reason, at, obj.optStringOrNull("dutyId"))
    }

    // ---- internals ----

    private fun dir(ctx: Context): File = ctx.noBackupFilesDir

    private fun sessionFile(ctx: Context): File = File(dir(ctx), SESSION_FILE)

    /** The on-duty flag lives in the device-protected storage area. */
    private fun flagFile(ctx: Context): File =
        File(ctx.createDeviceProtectedStorageContext().noBackupFilesDir, FLAG_FILE)

    /** AtomicFile read. Missing file = null silently; unreadable/corrupt = null with a log line. */
    private fun readSessionFile(ctx: Context): JSONObject? {
        synchronized(lock) {
            return try {
                JSONObject(String(AtomicFile(sessionFile(ctx)).readFully(), Charsets.UTF_8))
            } catch (_: FileNotFoundException) {
                null
            } catch (e: IOException) {
                DutyLog.w("store_session_read", e.javaClass.simpleName); null
            } catch (e: JSONException) {
                DutyLog.w("store_session_parse", e.javaClass.simpleName); null
            }
        }
    }

    /**
     * Write failures are logged and not thrown, so callers cannot tell if the session reached
     * disk.
     */
    private fun writeSessionFile(ctx: Context, json: JSONObject) {
        synchronized(lock) {
            val af = AtomicFile(sessionFile(ctx))
            var os: FileOutputStream? = null
            try {
                os = af.startWrite()
                os.write(json.toString().toByteArray(Charsets.UTF_8))
                af.finishWrite(os)
            } catch (e: IOException) {
                // failWrite discards the partial new file and leaves the previous contents in
                // place.
                os?.let(af::failWrite)   // discards the partial write
                DutyLog.e("store_session_write", e)
            }
        }
    }

    /** Writes a pid-named temp file, fsyncs it when [sync] is set, then renames it over
     *  [target]. Returns whether the rename succeeded; on failure the temp file is removed. */
    private fun replaceFile(target: File, bytes: ByteArray, sync: Boolean): Boolean {
        synchronized(lock) {
            // The temp file is created in the target's own directory, so the rename stays within
            // one filesystem.
            val tmp = File(target.parentFile, tempName(target.name, android.os.Process.myPid()))
            return try {
                tmp.outputStream().use { os ->
                    os.write(bytes)
                    if (sync) os.fd.sync()
                }
                // A refused rename is turned into an IOException, so the same catch removes the
                // temp file and returns false.
                tmp.renameTo(target) || throw IOException("rename refused")
            } catch (e: IOException) {
                tmp.delete()
                DutyLog.w("store_write", "${target.name}: ${e.javaClass.simpleName}")
                false
            }
        }
    }

    /**
     * A missing, unreadable or unparsable file returns null without a log line, unlike the session
     * reader.
     */
    private fun readJson(f: File): JSONObject? = try {
        if (f.exists()) JSONObject(f.readText(Charsets.UTF_8)) else null
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }

    /**
     * An empty or missing file does not count as torn, so no newline is added in front of the
     * first entry.
     */
    private fun File.endsMidLine(): Boolean {
        if (!exists() || length() == 0L) return false
        return RandomAccessFile(this, "r").use {
            it.seek(it.length() - 1); it.read() != '\n'.code
        }
    }

    private fun readDeviceId(f: File): String? = try {
        if (f.exists()) validDeviceId(f.readText(Charsets.UTF_8)) else null
    } catch (_: IOException) {
        null
    }

    /** Writes a fresh id to a temp file and hard-links it into place only if no id file
     *  exists; an existing readable id wins, an unreadable one is replaced. */
    private fun createDeviceId(target: File): String {
        val created = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val tmp = File(target.parentFile, tempName(target.name, android.os.Process.myPid()))
        try {
            // Removes a temp file left behind by an earlier run that had the same pid, so that
            // createNewFile can succeed.
            tmp.delete()
            if (!tmp.createNewFile()) throw IOException("temp file exists")
            tmp.outputStream().use { os ->
                os.write(created.toByteArray(Charsets.UTF_8))
                os.fd.sync()
            }
            // If linking finds an existing id file that reads as valid, that file is kept; only an
            // unreadable one is renamed over.
            if (!tmp.linkIfAbsent(target) && readDeviceId(target) == null) {
                DutyLog.w("store_device_id", "replacing an unreadable id file")
                if (!tmp.renameTo(target)) throw IOException("rename refused")
            }
        } catch (e: IOException) {
            DutyLog.e("store_device_id", e)
        } finally {
            tmp.delete()
        }
        // Returns whatever is on disk, so an id written first by another process wins; the new id
        // is returned only if the file still cannot be read.
        return readDeviceId(target) ?: created
    }

    /**
     * A hard link adds the name only when the target is absent. EEXIST, or a target present after
     * some other error, gives false; otherwise the file falls back to a rename.
     */
    private fun File.linkIfAbsent(target: File): Boolean =
        try {
            Os.link(path, target.path); true
        } catch (e: ErrnoException) {
            when {
                e.errno == OsConstants.EEXIST -> false
                target.exists() -> false
                // Linking failed for another reason and the target is still missing: rename.
                !renameTo(target) -> throw IOException("rename refused", e)
                else -> true
            }
        }
}

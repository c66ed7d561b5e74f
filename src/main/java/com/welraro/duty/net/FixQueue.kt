/*
 * Keeps location fixes in an SQLite table until an upload acknowledges them, and falls back to at
 * most two in-memory fixes when the disk refuses writes. `open` or a later disk probe goes through
 * `openDisk`, which drops rows from other boots, settles `lastId` and moves any RAM fixes onto
 * disk. `enqueue` inserts a row, `rows`/`batch` read disk rows and then RAM rows, and `ack`
 * deletes everything up to an id. `lastId`, `stored`, `db` and the RAM fields are shared by all
 * these paths, and every `SQLiteFullException` goes through `toRam`, which closes the connection.
 */
package com.welraro.duty.net

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.os.SystemClock
import com.welraro.duty.DutyLog
import com.welraro.duty.Fix
import com.welraro.duty.Provider
import com.welraro.duty.QueuedFix

/**
 * A capped SQLite store of fixes awaiting upload, ordered by id.
 *
 * When the disk is full the queue falls back to holding at most one fix per
 * RAM slot ([enqueue]'s `now` picks the slot) and probes the disk again every
 * [DISK_RETRY_MS]; a reopened disk takes over the RAM fixes with their ids.
 *
 * Ids are never handed out twice: [openDisk] continues from the highest of the
 * stored sequence, the stored ids and the in-memory floor ([raiseSequence]),
 * and fences the stored sequence when the floor is higher.
 *
 * Rows from another boot are dropped whenever the disk is opened.
 */
class FixQueue(private val ctx: Context, private val boot: Int) {

    /** What [open] found. */
    enum class Opened {
        OK,       // the file opened
        RESET,    // the file was corrupt or unopenable and was replaced
        RAM_ONLY, // the disk is full — a bounded in-memory queue until it frees
    }

    /**
     * Owns the connection and is closed through `closeDisk`; it is assigned before
     * `writableDatabase` is opened, so a failed open can still be closed.
     */
    private var helper: FixDb? = null
    /**
     * Non-null only while the disk is open; when it is null, `enqueue` keeps fixes in RAM and
     * `count` ignores `stored`.
     */
    private var db: SQLiteDatabase? = null

    /** Highest id issued — and, at [open], the floor ids must always exceed. */
    private var lastId = 0L

    /**
     * Tracked number of disk rows, adjusted after each insert, delete or trim instead of being
     * re-queried; it is only read while `db` is non-null.
     */
    private var stored = 0

    /** Newest fix enqueued without `now`, held in RAM while the disk is unavailable. */
    private var ramNewest: QueuedFix? = null

    /** Newest fix enqueued with `now`, same treatment. */
    private var ramNow: QueuedFix? = null

    /** Disk unavailable: keep fixes in RAM ([ramNow]/[ramNewest]) only. */
    private var ramMode = false

    /** elapsedRealtime of entering [ramMode] or of the last disk probe — spaces the probes. */
    private var ramSinceElapsed = 0L

    /** True while the disk is unavailable and fixes exist only in this process. */
    val ramOnly: Boolean get() = ramMode

    /**
     * Open (or create) the durable store. SQLite failures degrade the queue
     * instead of throwing: [Opened.RESET] — the file was corrupt or could not
     * be opened and was replaced; [Opened.RAM_ONLY] — the disk is full and
     * fixes are kept in memory.
     */
    fun open(): Opened {
        // Releases any earlier helper so that reopening never leaves a second connection open.
        closeDisk()
        return try {
            openDisk()
            if (helper?.takeCorrupted() == true) Opened.RESET.also { DutyLog.w("queue_corrupt_replaced") }
            else Opened.OK
        } catch (e: SQLiteFullException) {
            toRam("open")
            Opened.RAM_ONLY
        } catch (e: SQLiteException) {
            // Only non-full SQLite failures reach this point, because `SQLiteFullException` is
            // caught first; the file is then deleted and recreated.
            DutyLog.w("queue_open_failed", e.javaClass.simpleName)
            reset()
        }
    }

    /**
     * Store [fix], returning its assigned id, or null when the disk write
     * failed and the fix was dropped. With a full or absent disk the fix is
     * held in the RAM slot selected by [now] instead.
     */
    fun enqueue(fix: Fix, now: Boolean): Long? {
        if (ramMode) retryDiskIfDue() // still ramMode only if the probe failed
        val d = db
        if (ramMode || d == null) return keepInRam(fix, now)
        return try {
            // With `writeId = false`, SQLite picks the id, and it stays above the value fenced in
            // `sqlite_sequence`.
            val id = d.insertOrThrow(TABLE, null, values(row(fix, now, id = 0), writeId = false))
            lastId = maxOf(lastId, id)
            // The insert that makes the count 721 trims the table back to `CAP`.
            if (++stored > CAP) trim(d)
            id
        } catch (e: SQLiteFullException) {
            toRam("insert")
            keepInRam(fix, now)
        } catch (e: SQLiteDatabaseCorruptException) {
            throw e // let the caller route corruption
        } catch (e: SQLiteException) {
            DutyLog.w("queue_insert_failed", e.javaClass.simpleName)
            null // this write is best-effort
        }
    }

    /** Disk rows in id order, followed by the RAM-held fixes. */
    fun rows(): List<QueuedFix> {
        val disk = db?.let { readRows(it) }.orEmpty()
        return disk + ramRows()
    }

    /** The next upload batch — see [BatchBuilder]. */
    fun batch(nowElapsedMs: Long): Batch = BatchBuilder.build(rows(), nowElapsedMs)

    /** Drop acknowledged fixes: everything with id <= [upToId], on disk and in RAM. */
    fun ack(upToId: Long) {
        // RAM slots are cleared even when no disk is open, so acknowledged RAM fixes are not sent
        // again.
        if (ramNewest?.id?.let { it <= upToId } == true) ramNewest = null
        if (ramNow?.id?.let { it <= upToId } == true) ramNow = null
        val d = db ?: return
        try {
            val n = d.delete(TABLE, "id <= ?", arrayOf(upToId.toString()))
            // The `maxOf` keeps `stored` at 0 or above if the tracked count has drifted below the
            // number of deleted rows.
            stored = maxOf(0, stored - n)
        } catch (e: SQLiteFullException) {
            toRam("ack")
        }
    }

    /**
     * Raise the id sequence to at least [toId], so no id at or below it is
     * issued again; the stored sequence is fenced too while the disk is open.
     */
    fun raiseSequence(toId: Long) {
        // Raising only ever moves up; in RAM mode just `lastId` changes, and `openDisk` later
        // fences the stored sequence from it.
        if (toId <= lastId) return
        DutyLog.w("queue_sequence_raised", "$lastId -> $toId")
        lastId = toId
        db?.let {
            try {
                raiseStoredSequence(it, toId)
            } catch (e: SQLiteFullException) {
                toRam("sequence")
            }
        }
    }

    /** Drop every pending fix. The id sequence is NOT rewound — ids stay permanent. */
    fun clear() {
        // The RAM slots are cleared even when there is no disk.
        ramNewest = null
        ramNow = null
        val d = db ?: return
        try {
            d.delete(TABLE, null, null)
            stored = 0
        } catch (e: SQLiteFullException) {
            toRam("clear")
        }
    }

    /** Disk rows plus the RAM-held fixes. */
    fun count(): Int = (if (db != null) stored else 0) + ramRows().size

    /**
     * After this call `db` is null, so `enqueue` holds fixes in RAM until `open` is called again.
     */
    fun close() = closeDisk()

    private fun openDisk() {
        val h = FixDb(ctx)
        helper = h
        val d = h.writableDatabase // creates/upgrades or throws an SQLiteException
        db = d
        // Drop rows from other boots before counting and reading ids.
        dropOtherBoots(d)
        // Continue from the highest of the stored sequence, the stored ids
        // and the in-memory floor ([raiseSequence]).
        stored = DatabaseUtils.queryNumEntries(d, TABLE).toInt()
        val sequence = longOf(d, SQL_SEQUENCE)
        lastId = maxOf(lastId, sequence, longOf(d, SQL_MAX_ID))
        // Fence the stored counter itself when the floor is above it.
        if (lastId > sequence) raiseStoredSequence(d, lastId)
        // Fixes held in RAM earlier in this process move to disk with their ids.
        moveRamRowsToDisk(d)
        // This line is reached only if every step above succeeded; an exception leaves `ramMode`
        // unchanged.
        ramMode = false
    }

    private fun moveRamRowsToDisk(d: SQLiteDatabase) {
        val pending = ramRows()
        if (pending.isEmpty()) return
        // A row whose id is already taken is skipped.
        d.beginTransaction()
        val written = try {
            val n = pending.count { r ->
                d.insertWithOnConflict(
                    TABLE, null, values(r, writeId = true), SQLiteDatabase.CONFLICT_IGNORE,
                ) != -1L
            }
            d.setTransactionSuccessful()
            n
        } finally {
            d.endTransaction()
        }
        stored += written
        // Both slots are emptied even when a row was skipped as a duplicate.
        ramNow = null
        ramNewest = null
    }

    private fun closeDisk() {
        helper?.close()
        helper = null
        db = null
    }

    /** Delete the database file and open a fresh one, falling back to RAM if that fails too. */
    private fun reset(): Opened {
        closeDisk()
        // `stored` is reset because the deleted file took its rows with it, while `lastId` stays
        // as the floor for new ids.
        SQLiteDatabase.deleteDatabase(FixDb.file(ctx))
        stored = 0
        try {
            openDisk()
        } catch (e: SQLiteException) {
            DutyLog.w("queue_reset_failed", e.javaClass.simpleName)
            // Even when the fresh file cannot be opened, `RESET` is returned and the queue is left
            // in RAM mode.
            toRam("reset")
            return Opened.RESET
        }
        return Opened.RESET
    }

    /**
     * Drop rows that do not belong to this boot. With a boot id, rows of
     * another boot or with an elapsed time beyond the current one go. Without
     * one (0), rows whose boot origin (wall − elapsed) differs from the
     * current origin by more than [BOOT_ORIGIN_SLACK_MS] go as well.
     */
    private fun dropOtherBoots(d: SQLiteDatabase) {
        val now = SystemClock.elapsedRealtime()
        // The origin is the wall time at boot; for example, wall 1,000,000 ms with elapsed 400,000
        // ms gives origin 600,000.
        val origin = System.currentTimeMillis() - now
        val n = if (boot != 0) {
            d.delete(
                TABLE,
                "boot <> ? OR elapsed_ms > ?",
                arrayOf(boot.toString(), now.toString()),
            )
        } else {
            // A row whose own wall−elapsed differs from the current origin by more than 600,000
            // ms, or whose elapsed time is ahead of now, belongs to another boot.
            d.delete(
                TABLE,
                "elapsed_ms > ? OR abs((wall_ms - elapsed_ms) - ?) > CAST(? AS INTEGER)",
                arrayOf(now.toString(), origin.toString(), BOOT_ORIGIN_SLACK_MS.toString()),
            )
        }
        if (n > 0) DutyLog.i("queue_old_boot_dropped", "rows=$n")
    }

    private fun trim(d: SQLiteDatabase) {
        // `SQL_TRIM` deletes every id at or below the row at offset `CAP` from the newest. With
        // ids 1..721, that row is id 1, so only id 1 goes and 720 rows remain.
        val over = d.delete(TABLE, SQL_TRIM, null)
        stored = maxOf(0, stored - over)
    }

    private fun readRows(d: SQLiteDatabase): List<QueuedFix> =
        d.rawQuery(SQL_ROWS, null).use { c ->
            val out = ArrayList<QueuedFix>(c.count)
            while (c.moveToNext()) {
                out += QueuedFix(
                    id = c.getLong(0),
                    boot = c.getInt(1),
                    elapsedMs = c.getLong(2),
                    wallMs = c.getLong(3),
                    lat = c.getDouble(4),
                    lng = c.getDouble(5),
                    accuracyM = if (c.isNull(6)) null else c.getDouble(6),
                    speedMps = if (c.isNull(7)) null else c.getDouble(7),
                    bearingDeg = if (c.isNull(8)) null else c.getDouble(8),
                    altitudeM = if (c.isNull(9)) null else c.getDouble(9),
                    provider = Provider.fromWire(c.getString(10)),
                    mock = c.getInt(11) != 0,
                    now = c.getInt(12) != 0,
                )
            }
            out
        }

    private fun raiseStoredSequence(d: SQLiteDatabase, toId: Long) {
        // A non-positive value would never fence anything, so it is skipped.
        if (toId <= 0L) return
        d.beginTransaction()
        try {
            // The UPDATE only raises `seq` when it is lower than `toId`, and the INSERT creates
            // the `'fix'` row when none exists yet; together they set the sequence to at least
            // `toId`.
            d.execSQL(SQL_RAISE_SEQUENCE, arrayOf<Any>(toId, toId))
            d.execSQL(SQL_CREATE_SEQUENCE, arrayOf<Any>(toId))
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
    }

    /** The disk refused a write — keep going in RAM and probe the disk later. */
    private fun toRam(where: String) {
        // The log fires only on entry into RAM mode, not on every later failure.
        if (!ramMode) DutyLog.w("queue_ram_only", where)
        closeDisk()
        ramMode = true
        // Probes are timed from this moment, so the first one comes at least 300,000 ms later.
        ramSinceElapsed = SystemClock.elapsedRealtime()
    }

    /**
     * While in [ramMode], try to reopen the disk at most every
     * [DISK_RETRY_MS]; [openDisk] moves the RAM fixes onto it. A failed probe
     * leaves the connection closed.
     */
    private fun retryDiskIfDue() {
        val now = SystemClock.elapsedRealtime()
        // For example, entering RAM at 1,000 ms and enqueuing at 200,000 ms gives 199,000, which
        // is less than 300,000, so the disk is not probed yet.
        if (now - ramSinceElapsed < DISK_RETRY_MS) return
        // The timer is reset before the attempt, so a failed probe also waits a full interval
        // before the next one.
        ramSinceElapsed = now
        try {
            openDisk()
            if (helper?.takeCorrupted() == true) DutyLog.w("queue_corrupt_replaced")
            DutyLog.i("queue_disk_back")
        } catch (e: SQLiteException) {
            // `ramMode` stays true here; only a successful `openDisk` clears it.
            closeDisk()
        }
    }

    /** Assign the next id and hold the fix in the RAM slot for [now], replacing that slot's previous fix. */
    private fun keepInRam(f: Fix, now: Boolean): Long {
        // RAM ids continue the same sequence as disk ids, so they stay unique when
        // `moveRamRowsToDisk` writes them.
        lastId += 1
        val r = row(f, now, id = lastId)
        // Each slot holds one fix, so a second RAM fix of the same kind replaces the first, and
        // its id is not issued again.
        if (now) ramNow = r else ramNewest = r
        return r.id
    }

    /** The RAM slots, sorted by id. */
    private fun ramRows(): List<QueuedFix> =
        listOfNotNull(ramNow, ramNewest).sortedBy { it.id }

    private fun row(f: Fix, now: Boolean, id: Long) = QueuedFix(
        id = id,
        boot = boot,
        elapsedMs = f.elapsedMs,
        wallMs = f.wallMs,
        lat = f.lat,
        lng = f.lng,
        accuracyM = f.accuracyM,
        speedMps = f.speedMps,
        bearingDeg = f.bearingDeg,
        altitudeM = f.altitudeM,
        provider = f.provider,
        mock = f.mock,
        now = now,
    )

    /**
     * With `writeId` true, the RAM-assigned id is kept on disk; otherwise SQLite assigns one.
     */
    private fun values(r: QueuedFix, writeId: Boolean) = ContentValues(13).apply {
        if (writeId) put("id", r.id)
        put("boot", r.boot)
        put("elapsed_ms", r.elapsedMs)
        put("wall_ms", r.wallMs)
        put("lat", r.lat)
        put("lng", r.lng)
        // Null measurements are stored as SQL NULL, which `readRows` maps back to null.
        put("acc", r.accuracyM)
        put("spd", r.speedMps)
        put("brg", r.bearingDeg)
        put("alt", r.altitudeM)
        put("prov", r.provider.wire)
        put("mock", if (r.mock) 1 else 0)
        put("now", if (r.now) 1 else 0)
    }

    /**
     * Returns the first column of the first result row; the `coalesce` calls in the queries make
     * that 0 when there is no sequence row or no row at all.
     */
    private fun longOf(d: SQLiteDatabase, selection: String): Long =
        DatabaseUtils.longForQuery(d, selection, null)

    companion object {
        /** Max rows kept on disk; the oldest beyond it are trimmed. */
        const val CAP = 720

        /** Allowed drift of the boot origin across a process death (see [dropOtherBoots]). */
        const val BOOT_ORIGIN_SLACK_MS = 10 * 60 * 1_000L

        /** Pause between disk-return probes while the disk is absent. */
        const val DISK_RETRY_MS = 5 * 60 * 1_000L

        private const val TABLE = "fix"

        // `sqlite_sequence` holds the last id SQLite issued for the table, so ids never go below
        // it even after the rows are deleted.
        const val SQL_SEQUENCE = "SELECT coalesce(max(seq), 0) FROM sqlite_sequence WHERE name = 'fix'"

        const val SQL_MAX_ID = "SELECT coalesce(max(id), 0) FROM fix"

        const val SQL_RAISE_SEQUENCE =
            "UPDATE sqlite_sequence SET seq = ? WHERE name = 'fix' AND seq < ?"

        const val SQL_CREATE_SEQUENCE =
            "INSERT INTO sqlite_sequence (name, seq) " +
                "SELECT 'fix', ? WHERE NOT EXISTS (SELECT 1 FROM sqlite_sequence WHERE name = 'fix')"

        // explicit column list, never SELECT *: the read path is pinned to
        // the schema it was written against
        const val SQL_ROWS =
            "SELECT id, boot, elapsed_ms, wall_ms, lat, lng, acc, spd, brg, alt, prov, mock, now " +
                "FROM fix ORDER BY id"

        // When 720 or fewer rows exist, the subquery returns no row, the comparison with NULL
        // matches nothing, and nothing is deleted.
        const val SQL_TRIM =
            "id <= (SELECT id FROM fix ORDER BY id DESC LIMIT 1 OFFSET $CAP)"
    }

}

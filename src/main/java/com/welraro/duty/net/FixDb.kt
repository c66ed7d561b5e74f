/*
 * Opens the SQLite database of location fixes as a file in the no-backup directory, with
 * write-ahead logging on. The public constructor makes one corruption handler and gives it both to
 * the open helper and to a field, so reports reaching the handler are what takeCorrupted later
 * reads and clears. Any version change, up or down, drops the fix table and recreates it empty,
 * discarding stored rows.
 */
package com.welraro.duty.net

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.DefaultDatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/** SQLite store for fixes, kept in `noBackupFilesDir` with write-ahead logging enabled. */
class FixDb : SQLiteOpenHelper {
  companion object {
    const val NAME = "duty.db"
    /** Bump on any column change: upgrades and downgrades drop and recreate the table. */
    const val VERSION = 1
    /** Schema of the fix table. */
    const val CREATE_FIX = """CREATE TABLE fix (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  boot INTEGER NOT NULL, elapsed_ms INTEGER NOT NULL, wall_ms INTEGER NOT NULL,
  lat REAL NOT NULL, lng REAL NOT NULL, acc REAL, spd REAL, brg REAL, alt REAL,
  prov TEXT NOT NULL, mock INTEGER NOT NULL DEFAULT 0, now INTEGER NOT NULL DEFAULT 0
)"""
    fun file(ctx: Context) = File(ctx.noBackupFilesDir, NAME)
  }

  /**
   * The handler is made here so the private constructor can pass one instance to both the
   * superclass and the field.
   */
  constructor(ctx: Context) : this(ctx, CorruptionFlag())

  private constructor(ctx: Context, corruption: CorruptionFlag) : super(
    ctx, file(ctx).path, null, VERSION, corruption
  ) {
    this.corruption = corruption
    setWriteAheadLoggingEnabled(true)
  }

  /** Notes that corruption was reported, then hands over to the default handler. */
  private class CorruptionFlag : DatabaseErrorHandler {
    private val fallback = DefaultDatabaseErrorHandler()
    private var seen = false

    override fun onCorruption(dbObj: SQLiteDatabase) {
      // Recorded before delegating, so the report is kept whatever the default handler then does
      // with the file.
      seen = true
      fallback.onCorruption(dbObj)
    }

    /** Test-and-clear: returns whether corruption was seen since the last call. */
    fun take(): Boolean {
      // Reading and clearing together means one corruption is reported once; later calls return
      // false until a new report.
      val was = seen; seen = false; return was
    }
  }

  private val corruption: CorruptionFlag

  override fun onCreate(db: SQLiteDatabase) = db.execSQL(CREATE_FIX)

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = recreate(db)
  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = recreate(db)

  /** Whether corruption was reported since the last call. */
  fun takeCorrupted(): Boolean = corruption.take()

  /** Drops the table and creates it again. */
  private fun recreate(db: SQLiteDatabase) {
    // IF EXISTS lets recreation run when the table is absent; rows are discarded, not migrated.
    db.execSQL("DROP TABLE IF EXISTS fix")
    onCreate(db)
  }
}

/*
 * Keeps a capped text log split across two files. append caches the current file's line count in
 * memory and reads the disk only on its first call. It rolls the file before writing once the cap
 * is reached. readAll returns the older file's lines before the newer file's.
 */
package com.welraro.duty

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Bounded line-oriented file backed by two files (`name` and `name.1`): appends go to the current
 * file, which is renamed to `.1` once it holds [maxLines] lines (deleted if the rename fails).
 * Reads return previous-then-current, ignoring blank lines. Not thread-safe.
 */
class RingFile(private val dir: File, private val name: String, private val maxLines: Int) {
    private fun current() = File(dir, name)
    private fun previous() = File(dir, "$name.1")

    // -1 sentinel = not yet probed; seeded on first append so we never append after a torn tail.
    private var lines = -1

    @Throws(IOException::class)
    fun append(line: String) {
        var prefix = ""
        if (lines < 0) {
            // The count is taken once per instance; later appends only increment it.
            lines = countLines(current())
            // Heal a torn tail: if the last write had no trailing newline, force one before the
            // frame so this frame never prepends to the previous record's partial token.
            if (endsMidLine(current())) {
                // The prefix newline completes the torn line, so that line is counted too.
                lines += 1
                prefix = "\n"
            }
        }
        // Rolling happens before the write: with maxLines 3, the fourth append starts a fresh
        // current file holding one line.
        if (lines >= maxLines) {
            if (!current().renameTo(previous())) current().delete()
            lines = 0
            // The torn tail left with the old file, so no healing newline is needed.
            prefix = ""
        }
        FileOutputStream(current(), /* append = */ true).use { out ->
            out.write((prefix + line + "\n").toByteArray(Charsets.UTF_8))
        }
        lines += 1
    }

    fun readAll(): List<String> = readLines(previous()) + readLines(current())

    private fun readLines(f: File): List<String> =
        try {
            // Dropping empty pieces removes blank lines and the empty piece after the last
            // newline; a torn last line is still returned.
            if (!f.exists()) emptyList() else f.readText(Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }
        } catch (e: IOException) {
            emptyList() // an unreadable ring file contributes no lines
        }

    /** Byte-level newline count; a failed count forces a roll (safe over-bound). */
    private fun countLines(f: File): Int {
        if (!f.exists()) return 0
        return try {
            var n = 0
            val buf = ByteArray(8192)
            FileInputStream(f).use { ins ->
                while (true) {
                    val read = ins.read(buf)
                    if (read < 0) break
                    for (i in 0 until read) if (buf[i] == '\n'.code.toByte()) n++
                }
            }
            n
        } catch (e: IOException) {
            maxLines // force a roll on failed count
        }
    }

    /** True iff the file is non-empty and its last byte is not `\n` (a torn trailing line). */
    private fun endsMidLine(f: File): Boolean = try {
        if (!f.exists() || f.length() == 0L) {
            false
        } else {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(raf.length() - 1)
                // Only the final byte is read, so the check costs the same for any file size.
                raf.read() != '\n'.code
            }
        }
    } catch (e: IOException) {
        true // unreadable tail → assume torn so we never merge with raw bytes
    }
}

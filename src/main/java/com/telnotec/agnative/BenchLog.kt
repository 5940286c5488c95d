package com.telnotec.agnative

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Counts received lines and reads back the tail of bench.log. */
class BenchLog(private val ctx: Context) {
    private val file = File(ctx.filesDir, "bench.log")
    private val maxBytes = 20L * 1024 * 1024
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

    /** Number of "line" events received. */
    var linesReceived = 0L
        private set

    init {
        // Diag reports its events here.
        Diag.log = this
    }

    @Synchronized
    fun event(kind: String, detail: String) {
        if (kind == "line") { linesReceived++; return }
        // One line per event, newlines in the detail flattened so tail() counts events.
        file.appendText("${fmt.format(Date())} $kind ${detail.replace('\n', ' ')}\n")
        // Past the cap, keep the newer half, cut at a line start: a long-running phone keeps its
        // latest history without the file growing for ever.
        if (file.length() > maxBytes) {
            val text = file.readText()
            file.writeText(text.substring(text.length / 2).substringAfter('\n'))
        }
    }

    @Throws(FileNotFoundException::class) fun tail(n: Int): String =
        if (file.exists()) file.readLines().takeLast(n).joinToString("\n") else "(no log yet)"
}

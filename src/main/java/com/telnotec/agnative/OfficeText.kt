/*
 * Turns an OpenDocument or Word Open XML text document into a flat list of Block values for
 * read-only display. read picks the format with kindOf, opens the XML part and passes it to
 * parseOdt or parseDocx. ZIP entries are read through the size-capped stream from limited. Both
 * parsers walk the pull-parser events once, build paragraph text in a StringBuilder, gather table
 * cells into a row, and push each finished block into an Out collector. Out enforces the total
 * character budget; once it fills, a Truncated marker is added and both parser loops stop.
 */
package com.telnotec.agnative

import android.util.Xml
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * Offline text extraction for read-only Office viewing.
 * Parses OpenDocument text (.odt / .ott / flat .fodt) and Open XML
 * word documents (.docx) into a flat list of blocks.
 *
 * Only body text is kept: note and annotation bodies are skipped. Output is capped
 * in size so a pathological file can't blow up memory.
 *
 * Legacy binary .doc is not parsed.
 *
 * Security: ZIP entries are decompressed through a hard per-entry byte ceiling (zip-bomb
 * guard), the .fodt path refuses oversize files outright, and MAX_TEXT bounds the total
 * retained text. XML is parsed with namespace processing off (just qualified tag names).
 */
object OfficeText {

    /**
     * Row holds one string per table cell, in document order. Truncated is appended by Out at most
     * once, always as the last block.
     */
    sealed class Block {
        data class Para(val text: String) : Block()
        data class Heading(val level: Int, val text: String) : Block()
        data class Bullet(val text: String) : Block()
        data class Row(val cells: List<String>) : Block()
        object Truncated : Block()
    }

    /** The structured document formats we parse; legacy binary .doc is never parsed. */
    enum class Kind { Odt, Fodt, Docx }

    /**
     * Counted against the text lengths passed to Out.add, not against input bytes.
     */
    private const val MAX_TEXT = 2_000_000        // total extracted characters
    // Hard per-ZIP-entry ceiling, also the size limit for a .fodt file.
    private const val MAX_ENTRY = 20L * 1024 * 1024

    /**
     * When a block would push the running total past MAX_TEXT, add appends Truncated instead and
     * sets full; every later add is ignored. Example: with 1,999,990 characters stored, a
     * 20-character paragraph triggers truncation even though 10 characters of room remain.
     */
    private class Out {
        val blocks = ArrayList<Block>()
        private var chars = 0
        var full = false
            private set
        fun add(b: Block, text: String) {
            if (full) return
            if (chars + text.length > MAX_TEXT) {
                full = true
                blocks += Block.Truncated
                return
            }
            chars += text.length
            blocks += b
        }
    }

    /**
     * Checks run in order, so an OpenDocument MIME type wins over a .docx name. The extension is
     * the text after the last dot, or empty when there is none. Example: "Report.DOCX" with
     * "application/octet-stream" gives Docx.
     */
    fun kindOf(type: String, name: String): Kind? {
        val t = type.lowercase()
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            t == "application/vnd.oasis.opendocument.text" ||
                t == "application/vnd.oasis.opendocument.text-template" ||
                ext == "odt" || ext == "ott" -> Kind.Odt
            ext == "fodt" || t == "application/vnd.oasis.opendocument.text-flat-xml" -> Kind.Fodt
            t == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                ext == "docx" -> Kind.Docx
            else -> null // anything else, including legacy .doc, is unsupported
        }
    }

    /** Returns the document blocks, or null if the format isn't one we parse or parsing fails. */
    fun read(f: File, type: String, name: String): List<Block>? {
        // Unsupported formats return null before any file access.
        val kind = kindOf(type, name) ?: return null
        return try {
            when (kind) {
                // A missing content.xml makes let yield null, so read returns null. use closes the
                // entry stream and then the ZipFile.
                Kind.Odt -> ZipFile(f).use { z -> z.getEntry("content.xml")?.let { e -> limited(z.getInputStream(e)).use { parseOdt(it) } } }
                // A flat file is plain XML, so its size is checked up front from the file length
                // rather than through limited. It shares the ODT parser because its body uses the
                // same tag names.
                Kind.Fodt -> if (f.length() > MAX_ENTRY) null else f.inputStream().use { parseOdt(it) }
                Kind.Docx -> ZipFile(f).use { z -> z.getEntry("word/document.xml")?.let { e -> limited(z.getInputStream(e)).use { parseDocx(it) } } }
            }
        } catch (e: Exception) {
            // Any failure, including the IOException from limited or a malformed-XML error, yields
            // null rather than a partial list.
            null // malformed input is treated as unsupported
        }
    }

    /** Hard byte ceiling on each decompressed ZIP entry (zip-bomb guard). */
    private fun limited(s: InputStream): InputStream = object : InputStream() {
        // Bytes handed out so far; the read below caps each request so this never exceeds
        // MAX_ENTRY.
        var n = 0L
        override fun read(): Int {
            // At the cap, further reads throw rather than return -1, so an oversize entry fails
            // the whole read instead of producing silently cut XML.
            if (n >= MAX_ENTRY) throw IOException("too large")
            val b = s.read(); if (b >= 0) n++; return b
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (n >= MAX_ENTRY) throw IOException("too large")
            // The request shrinks to the remaining allowance. Example: with 100 bytes left and len
            // 8192, at most 100 bytes are read, and the next call throws.
            val r = s.read(b, off, minOf(len.toLong(), MAX_ENTRY - n).toInt())
            if (r > 0) n += r
            return r
        }
        // Closing the wrapper also closes the underlying entry stream.
        override fun close() = s.close()
    }

    private fun parser(input: InputStream): XmlPullParser =
        Xml.newPullParser().also {
            // No namespace processing: elements are matched by their prefixed names.
            it.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser work it out from the declaration or byte order.
            it.setInput(input, null) // encoding from the XML declaration
        }

    /**
     * Collapses each run of two or more spaces or no-break spaces into exactly two spaces, then
     * trims whitespace at both ends. Example: "a" followed by four spaces and "b " becomes "a",
     * two spaces, "b".
     */
    private fun clean(s: CharSequence): String =
        s.toString().replace(Regex("[ \u00A0]{2,}"), "  ").trim()

    // ── OpenDocument (content.xml) ──────────────────────────────────────────────
    private fun parseOdt(input: InputStream): List<Block> {
        // Text counts only inside office:text. Heading holds the outline level, or 0 for a plain
        // paragraph. listDepth counts open list items, and skip counts nested note or annotation
        // elements whose content is ignored.
        val out = Out()
        val p = parser(input)
        var body = false
        var para: StringBuilder? = null
        var heading = 0
        var listDepth = 0
        var cell: StringBuilder? = null
        var row: MutableList<String>? = null
        var skip = 0
        // Paragraphs opened inside the open one (a note's body, a text box): their ends must not
        // end it, or the text after a footnote mark would be lost.
        var inner = 0
        // The check on out.full ends parsing as soon as the text budget is exhausted.
        while (p.eventType != XmlPullParser.END_DOCUMENT && !out.full) {
            when (p.eventType) {
                // A text:p opens a buffer only when none is open, so a paragraph nested in an open
                // one appends to the same buffer (and is counted in inner). Heading level defaults
                // to 1, and the space count from text:s is clamped to 1 to 50.
                XmlPullParser.START_TAG -> when (p.name) {
                    "office:text" -> body = true
                    "text:h" -> if (body && skip == 0) { para = StringBuilder(); heading = p.getAttributeValue(null, "text:outline-level")?.toIntOrNull() ?: 1 }
                    "text:p" -> if (body && para != null) inner++ else if (body && skip == 0) { para = StringBuilder(); heading = 0 }
                    "text:list-item" -> if (body) listDepth++
                    "table:table-row" -> if (body && skip == 0) row = ArrayList()
                    "table:table-cell" -> if (body && skip == 0) cell = StringBuilder()
                    "text:line-break" -> para?.append('\n')
                    "text:tab" -> para?.append('\t')
                    "text:s" -> para?.let { sb -> val c = (p.getAttributeValue(null, "text:c")?.toIntOrNull() ?: 1).coerceIn(1, 50); sb.append(" ".repeat(c)) }
                    "text:note", "office:annotation" -> if (body) skip++   // bodies are not document text
                }
                // Each cell's text joins its row when the cell closes. A row is emitted only if
                // some cell is non-blank.
                XmlPullParser.END_TAG -> when (p.name) {
                    "text:h", "text:p" -> if (inner > 0) inner-- else {
                        // Cleaned text goes into the enclosing cell if there is one. Otherwise it
                        // becomes a Heading (level clamped 1 to 6), a Bullet inside any list item,
                        // or a Para. Empty text is dropped.
                        para?.let {
                            val t = clean(it)
                            val c = cell
                            // Paragraphs inside a table cell are joined into the cell text.
                            if (c != null) { if (t.isNotEmpty()) { if (c.isNotEmpty()) c.append(' '); c.append(t) } }
                            else if (t.isNotEmpty()) out.add(if (heading > 0) Block.Heading(heading.coerceIn(1, 6), t) else if (listDepth > 0) Block.Bullet(t) else Block.Para(t), t)
                        }
                        para = null
                    }
                    "table:table-cell" -> { cell?.let { row?.add(it.toString()) }; cell = null }
                    "table:table-row" -> { row?.let { r -> if (r.any { it.isNotBlank() }) out.add(Block.Row(r.toList()), r.joinToString(" ")) }; row = null }
                    "text:list-item" -> if (listDepth > 0) listDepth--
                    "text:note", "office:annotation" -> if (skip > 0) skip--
                    "office:text" -> body = false
                }
                // Text is kept only in the body, outside skipped notes, and only while a paragraph
                // or heading is open.
                XmlPullParser.TEXT -> if (body && skip == 0) para?.append(p.text)
            }
            // The first pass sees START_DOCUMENT, which matches no branch. next then advances one
            // event at a time.
            p.next()
        }
        return out.blocks
    }

    // ── WordprocessingML (word/document.xml) ────────────────────────────────────
    private fun parseDocx(input: InputStream): List<Block> {
        val out = Out()
        val p = parser(input)
        // inText is true only between w:t tags. listItem is set by numbering properties or a List
        // style on the current paragraph.
        var body = false
        var inText = false
        var para: StringBuilder? = null
        var heading = 0
        var listItem = false
        var cell: StringBuilder? = null
        var row: MutableList<String>? = null
        while (p.eventType != XmlPullParser.END_DOCUMENT && !out.full) {
            when (p.eventType) {
                // A w:p resets the heading and list flags for the new paragraph. Its w:pStyle and
                // w:numPr properties arrive after the start tag and before any text runs.
                XmlPullParser.START_TAG -> when (p.name) {
                    "w:body" -> body = true
                    "w:p" -> if (body) { para = StringBuilder(); heading = 0; listItem = false }
                    "w:t" -> inText = true
                    "w:tr" -> if (body) row = ArrayList()
                    "w:tc" -> if (body) cell = StringBuilder()
                    "w:br", "w:cr" -> para?.append('\n')
                    "w:tab" -> para?.append('\t')
                    "w:numPr" -> listItem = true
                    "w:pStyle" -> {
                        // A missing style value becomes empty, which matches none of the checks
                        // below.
                        val s = p.getAttributeValue(null, "w:val") ?: ""
                        // Accepts "Heading2", "heading 2" or "heading2", with a single digit only.
                        // Example: "Heading3" sets level 3.
                        Regex("^(?:Heading|heading ?)(\\d)$").find(s)?.let { heading = it.groupValues[1].toInt() }
                        if (s == "Title") heading = 1
                        if (s.startsWith("List")) listItem = true
                    }
                }
                // Table rows and cells follow the same rules as in parseOdt.
                XmlPullParser.END_TAG -> when (p.name) {
                    "w:p" -> {
                        // Same routing as parseOdt, except that bullets come from listItem rather
                        // than list nesting.
                        para?.let {
                            val t = clean(it)
                            val c = cell
                            // Paragraphs inside a table cell are joined into the cell text.
                            if (c != null) { if (t.isNotEmpty()) { if (c.isNotEmpty()) c.append(' '); c.append(t) } }
                            else if (t.isNotEmpty()) out.add(if (heading > 0) Block.Heading(heading.coerceIn(1, 6), t) else if (listItem) Block.Bullet(t) else Block.Para(t), t)
                        }
                        para = null
                    }
                    "w:t" -> inText = false
                    "w:tc" -> { cell?.let { row?.add(it.toString()) }; cell = null }
                    "w:tr" -> { row?.let { r -> if (r.any { it.isNotBlank() }) out.add(Block.Row(r.toList()), r.joinToString(" ")) }; row = null }
                    "w:body" -> body = false
                }
                // Only text inside w:t runs is document text.
                XmlPullParser.TEXT -> if (inText) para?.append(p.text)
            }
            // Parsing stops early once Out reports full.
            p.next()
        }
        return out.blocks
    }
}

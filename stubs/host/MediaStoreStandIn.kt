/*
 * Stands in for the phone's media store (authority MediaStore.AUTHORITY, "media"), which
 * Robolectric lacks: the shared storage where saved pictures, videos and downloads go. Each entry
 * inserted into a collection (e.g. MediaStore.Downloads.EXTERNAL_CONTENT_URI) is a file at
 * <external storage>/<relative_path>/<display_name>; it answers insert, openFile (read or write),
 * update, delete and query for the collections and their item Uris. TestApp registers it for the
 * tests and the start.
 */
package com.telnotec.agnative.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/** Entries live in memory with their columns; the bytes are the files. Selections are ignored. */
class MediaStoreStandIn : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var ids = 0L

    override fun onCreate() = true

    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    /** Where an entry's bytes are, e.g. .../Download/AG-Chats/notes.txt. */
    private fun file(v: ContentValues) = File(File(Environment.getExternalStorageDirectory(), v.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()),
        v.getAsString(MediaColumns.DISPLAY_NAME) ?: "unnamed")

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        val id = ++ids
        rows[id] = ContentValues(values ?: ContentValues()).apply { put(MediaColumns._ID, id) }
        ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(synchronized(rows) { rows[id(uri)] } ?: throw java.io.FileNotFoundException("no entry $uri"))
        f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        synchronized(rows) { rows[id(uri)]?.let { it.putAll(values ?: ContentValues()); 1 } ?: 0 }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        synchronized(rows) { rows.remove(id(uri))?.let { file(it).delete(); 1 } ?: 0 }

    /** Every column an entry was given, plus _data (its file's path); the collection Uri lists all. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cols = arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING, MediaColumns.DATA)
        return MatrixCursor(cols).apply {
            synchronized(rows) { rows.filterKeys { id(uri) == null || it == id(uri) }.values.toList() }
                .forEach { v -> addRow(cols.map { if (it == MediaColumns.DATA) file(v).path else v.get(it) }) }
        }
    }

    override fun getType(uri: Uri): String? = synchronized(rows) { rows[id(uri)]?.getAsString(MediaColumns.MIME_TYPE) }
}

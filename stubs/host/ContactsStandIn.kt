/*
 * Stands in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric lacks: raw_contacts and data tables in an in-memory SQLite database, answering
 * insert, query, update, delete and applyBatch (ContentProvider's own, back references included)
 * for RawContacts.CONTENT_URI, Data.CONTENT_URI and their item Uris. TestApp registers it.
 */
package com.telnotec.agnative.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/**
 * Like the phone's provider, the data rows are read through a view that adds their raw contact's
 * account and a display_name (the StructuredName row of the same raw contact), and deleting a raw
 * contact takes its data rows with it. caller_is_syncadapter is ignored: deletes are final.
 * Columns the tables lack (the phone's have dozens, e.g. sourceid, sync1) are added on first use.
 * Selections and their arguments reach SQLite as given.
 */
class ContactsStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)")
        db.execSQL(
            "CREATE VIEW data_view AS SELECT data.*, r.account_name, r.account_type, r.deleted, " +
                "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') AS display_name " +
                "FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id",
        )
        return true
    }

    /** "raw_contacts" or "data" from the Uri's first segment; anything else is not this provider's. */
    private fun table(uri: Uri): String = uri.pathSegments.firstOrNull()?.takeIf { it == "raw_contacts" || it == "data" }
        ?: throw IllegalArgumentException("Unknown contacts Uri $uri")

    /** An item Uri (data/7) narrows the selection to that row. */
    private fun <T> scoped(uri: Uri, sel: String?, args: Array<String>?, run: (String?, Array<String>?) -> T): T {
        val id = uri.pathSegments.getOrNull(1) ?: return run(sel, args)
        return run(DatabaseUtils.concatenateWhere(sel, "_id = ?"), DatabaseUtils.appendSelectionArgs(args, arrayOf(id)))
    }

    /** Adds the named columns a table lacks, as the phone's schema would have them. */
    private fun ensure(table: String, names: Iterable<String>) {
        val have = db.rawQuery("PRAGMA table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
        names.filter { it !in have && it.matches(Regex("\\w+")) }.forEach { db.execSQL("ALTER TABLE $table ADD COLUMN \"$it\"") }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = table(uri)
        val v = values ?: ContentValues()
        ensure(t, v.keySet())
        return ContentUris.withAppendedId(uri, db.insertOrThrow(t, null, v))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val t = table(uri)
        if (t == "data") ensure("data", projection?.filter { it !in VIEW_ONLY }.orEmpty()) else ensure(t, projection?.toList().orEmpty())
        return scoped(uri, selection, args) { s, a -> db.query(if (t == "data") "data_view" else t, projection, s, a, null, null, sortOrder) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val t = table(uri)
        if (values == null || values.isEmpty) return 0
        ensure(t, values.keySet())
        return scoped(uri, selection, args) { s, a -> db.update(t, values, s, a) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val t = table(uri)
        return scoped(uri, selection, args) { s, a ->
            if (t == "raw_contacts") {
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + (s?.let { " WHERE $it" } ?: "") + ")", a ?: emptyArray())
            }
            db.delete(t, s, a)
        }
    }

    override fun getType(uri: Uri): String? = null

    private companion object {
        /** Columns the data view takes from elsewhere, so they are never added to the data table. */
        val VIEW_ONLY = setOf("account_name", "account_type", "deleted", "display_name")
    }
}

/*
 * Mirrors the address book into the phone's contacts: one raw contact per visible contact, under an
 * account of this app's own type (R.string.account_type, served by AgAuthenticatorService and
 * AgSyncService), each with a name row and a "Call" row of this app's mime type (R.xml.contacts).
 * Tapping that "Call" row in the contacts app sends MainActivity an ACTION_VIEW of the data row,
 * which fromDataUri turns back into a call target. Every call here is synchronous and does
 * provider work, so callers run sync and remove on their own thread; failures are logged only.
 */
package com.telnotec.agnative

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Log

/** The phone's address book side of Contacts. */
object PhoneContacts {
    private const val TAG = "AgPhoneContacts"

    /**
     * The data row type of the "Call" row; the manifest's ACTION_VIEW filter and res/xml/contacts.xml
     * declare the same text, e.g. "vnd.android.cursor.item/vnd.com.telnotec.workspace.call".
     */
    fun mime(ctx: Context) = "vnd.android.cursor.item/vnd." + ctx.getString(R.string.account_type) + ".call"

    /**
     * Writes as this app's sync adapter: the provider then deletes rows outright instead of
     * marking them deleted for a sync that never comes, and doesn't mark new rows dirty.
     */
    private fun asAdapter(u: Uri): Uri =
        u.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()

    /**
     * Replaces the signed-in account's phone contacts with the given list, in one batch. The call
     * row's target is what CallManager.call accepts: the extension when known, else the login,
     * else the name, so Ann (login "ann", ext "201") is called on "201". Synchronized, so a
     * quick on-off-on of the switch applies in order.
     */
    @Synchronized
    fun sync(ctx: Context, list: List<Contacts.Contact>) {
        try {
            val type = ctx.getString(R.string.account_type)
            val account = Account(AppState.login.ifBlank { "AG-Chats" }, type)
            // False when it already exists, which is fine.
            AccountManager.get(ctx).addAccountExplicitly(account, null, null)
            val ops = arrayListOf(
                ContentProviderOperation.newDelete(asAdapter(RawContacts.CONTENT_URI))
                    .withSelection(
                        "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?",
                        arrayOf(type, account.name),
                    )
                    .build(),
            )
            val mime = mime(ctx)
            for (c in list) {
                // The data rows point back at this raw contact's id, known only once the batch runs.
                val raw = ops.size
                ops += ContentProviderOperation.newInsert(asAdapter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, type)
                    .withYieldAllowed(true)
                    .build()
                ops += ContentProviderOperation.newInsert(asAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, c.name)
                    .build()
                ops += ContentProviderOperation.newInsert(asAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, mime)
                    .withValue(Data.DATA1, c.ext.ifBlank { c.login.ifBlank { c.name } })
                    .withValue(Data.DATA2, c.name)
                    .withValue(Data.DATA3, "Call ${c.name}")
                    .build()
            }
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Exception) {
            Log.w(TAG, "sync: $e")
        }
    }

    /** Deletes every phone contact of this app's type, of any login, and the accounts holding them. */
    @Synchronized
    fun remove(ctx: Context) {
        try {
            val type = ctx.getString(R.string.account_type)
            ctx.contentResolver.delete(asAdapter(RawContacts.CONTENT_URI), "${RawContacts.ACCOUNT_TYPE} = ?", arrayOf(type))
            val am = AccountManager.get(ctx)
            am.getAccountsByType(type).forEach { am.removeAccountExplicitly(it) }
        } catch (e: Exception) {
            Log.w(TAG, "remove: $e")
        }
    }

    /**
     * The (target, name) of a "Call" row the contacts app handed over, or null when the Uri is not
     * a contacts data row of this app's type: any app may send MainActivity such a view, and only
     * rows we wrote may start a call.
     */
    fun fromDataUri(ctx: Context, uri: Uri): Pair<String, String>? = try {
        if (uri.authority != ContactsContract.AUTHORITY) {
            null
        } else {
            ctx.contentResolver.query(uri, arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA2), null, null, null)?.use {
                if (it.moveToFirst() && it.getString(0) == mime(ctx)) {
                    val target = it.getString(1) ?: ""
                    target to (it.getString(2) ?: target)
                } else {
                    null
                }
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "fromDataUri: $e")
        null
    }
}

/*
 * Binds a sync adapter whose sync does nothing. The adapter is built on the first bind, and its
 * binder is returned on every bind.
 */
package com.telnotec.agnative

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle

/** Empty SyncAdapter for the do-nothing account. */
class AgSyncService : Service() {
    private val adapter by lazy {
        // Passing false turns off auto-initialize for this adapter.
        object : AbstractThreadedSyncAdapter(this, false) {
            override fun onPerformSync(a: Account?, e: Bundle?, p: String?, pr: ContentProviderClient?, r: SyncResult?) {}
        }
    }
    override fun onBind(intent: Intent?) = adapter.syncAdapterBinder
}

/*
 * Callback that opens a shared-in folder through Docs.open.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs

class OpenSharedInAction(private val x: Docs.SharedIn) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name falls back to an owner-based title.
        val label = x.name.ifBlank { "Shared by ${x.owner}" }
        Docs.open(x.folder, label)
    }
}

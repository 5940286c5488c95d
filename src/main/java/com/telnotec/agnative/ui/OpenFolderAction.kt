/*
 * Zero-argument callback that opens a folder by passing its id and name to Docs.open.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs

class OpenFolderAction(private val f: Docs.Folder) : () -> Unit {
    override fun invoke() {
        Docs.open(f.id, f.name)
    }
}

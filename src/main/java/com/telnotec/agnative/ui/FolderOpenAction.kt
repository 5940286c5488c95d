/*
 * Click callback that opens a folder through Docs using its id and name.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs

internal class FolderOpenAction constructor(private val f: Docs.Folder) : () -> Unit {
    override fun invoke() {
        Docs.open(f.id, f.name)
    }
}

/*
 * Renders the folder at a list index as a FolderRow whose click opens it.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnotec.agnative.Docs

class DocumentsTabFolderItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if the item at i is not a Docs.Folder.
        val f = items[i] as Docs.Folder
        // Only exactly 1 is singular, so 0 gives "0 documents".
        val sub = if (f.files == 1) "1 document" else "${f.files} documents"
        // Keyed on f, so a new callback is built only when the folder changes.
        val onClick = remember(f) { OpenFolderAction(f) }
        FolderRow(f.name, sub, onClick)
    }
}

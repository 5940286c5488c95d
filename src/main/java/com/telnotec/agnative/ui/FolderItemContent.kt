/*
 * Draws one folder row from the index of a lazy list item, with the folder name, a file count and
 * a callback that opens the folder.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnotec.agnative.Docs

// Row content for one folder in the folder list.
internal class FolderItemContent constructor(private val items: List<Docs.Folder>) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val f: Docs.Folder = items[index]
        // A count of 1 gives "1 document" and 0 or 3 give "0 documents" and "3 documents";
        // remember(f) reuses one FolderOpenAction while f stays equal.
        FolderRow(f.name,
            if (f.files == 1) "1 document" else "${f.files} documents",
            remember(f) { FolderOpenAction(f) })
    }
}

/*
 * Binds a chat row and a document into a no-argument callback that passes both to Docs.shareInto
 * when invoked.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.ChatRow
import com.telnotec.agnative.Docs

// Shares the given doc into the given chat.
internal class ShareIntoChatAction(private val row: ChatRow, private val doc: Docs.Doc) : () -> Unit {
    override operator fun invoke() {
        Docs.shareInto(row, doc)
    }
}

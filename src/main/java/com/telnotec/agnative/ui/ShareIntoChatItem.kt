/*
 * Renders one row of a share-into-chat list in a lazy list. The row at the given index shows a
 * room icon or an avatar, then the chat name and a Send label. Tapping anywhere on the row calls
 * ShareIntoChatAction with that chat and the document given at construction.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.ChatRow
import com.telnotec.agnative.Docs

internal class ShareIntoChatItem(
    private val items: List<ChatRow>,
    private val d: Docs.Doc,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // There is no bounds check here, so an index outside items throws.
        val row = items[index]
        // remember keyed on row and d keeps one click action across recompositions and builds a
        // new one only when the chat or the document changes.
        Row(Modifier.fillMaxWidth().heightIn(min = 68.dp).clickable(role = Role.Button, onClick = remember(row, d) { ShareIntoChatAction(row, d) }).padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (row.room) Box(Modifier.size(46.dp).background(Ag.surface, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { Icon(Icons.people, null, Modifier.size(26.dp), tint = Ag.sky) } else Avatar(row.name)
            // weight(1f) gives the name the leftover width so Send stays visible, and a long name
            // is cut to one line ending in an ellipsis.
            Text(row.name, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1, style = ag(20, 700))
            Text("Send", style = ag(18, 800, Ag.mint))
        }
    }
}

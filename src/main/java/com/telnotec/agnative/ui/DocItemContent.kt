/*
 * Draws one tappable document row: an icon, the name above a line of size, author and date, and an
 * "Open" label. The lazy list passes an index, which selects the document from items. A tap on any
 * part of the row runs a DocViewAction that is remembered per context and document. Recomposition
 * therefore keeps the same callback until either value changes.
 */
package com.telnotec.agnative.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telnotec.agnative.Docs

// Row content for one document in the folder list.
internal class DocItemContent constructor(private val ctx: Context, private val items: List<Docs.Doc>) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val d: Docs.Doc = items[index]
        // The row is at least 72dp tall, and it has button semantics. Because clickable comes
        // before padding, the padded margin also responds to taps.
        Row(Modifier.fillMaxWidth().heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = remember(ctx, d) { DocViewAction(ctx, d) })
            .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A null content description leaves the icon without an accessibility label, so the
            // texts in the row describe it.
            Icon(Icons.doc, null, Modifier.size(30.dp), Ag.sky)
            // weight(1f) gives this column all the width left beside the icon and "Open", so a
            // long name wraps instead of pushing the label off the row.
            Column(modifier = Modifier.weight(1.0f)) {
                // take(10) keeps at most ten characters of at, so a 25-character stamp shows only
                // its first 10. With a blank author, only size and date remain, joined by a middle
                // dot.
                Text(d.name,
                    style = ag(19, 700),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2)
                // Size, author and date, leaving out blank parts
                Text(listOf(Docs.sizeLabel(d.size),
                    d.by,
                    d.at.take(10))
                    .filter { it.isNotBlank() }
                    .joinToString(" \u00b7 "),
                    style = ag(16, 500, Ag.dim))
            }
            // Only a label; the click is handled by the whole row.
            Text("Open", style = ag(18, 800, Ag.mint))
        }
    }
}

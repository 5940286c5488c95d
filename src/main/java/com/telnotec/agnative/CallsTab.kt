/*
 * The Calls tab: missed calls first while there are any (call back, or dismiss), then a field to
 * add a person by chat name, then the address book with the most recently used people first.
 * Tapping a person (or "Call") calls them, "Video" calls with the camera, pressing and holding
 * opens a private chat with them, and "Remove" takes them out of the book. All state lives in
 * MissedCalls and Contacts; the shell marks missed calls seen when this tab opens.
 */
package com.telnotec.agnative

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.ui.Ag
import com.telnotec.agnative.ui.Avatar
import com.telnotec.agnative.ui.PlaceholderTab
import com.telnotec.agnative.ui.ag
import com.telnotec.agnative.ui.agFieldColors
import com.telnotec.agnative.ui.shortTime
import java.time.Instant
import java.time.ZoneOffset

@Composable
fun CallsTab(selected: Int, onTab: (Int) -> Unit) {
    val videoStart = rememberVideoStart()
    var name by rememberSaveable { mutableStateOf("") }
    PlaceholderTab(
        "Calls",
        "Tap a person to call them. Press and hold a person to write to them privately.",
        selected,
        onTab,
    ) {
        val missed = MissedCalls.list
        if (missed.isNotEmpty()) {
            Text("Missed calls", style = ag(20, 800, Ag.amber))
            missed.forEach { m ->
                // MissedCalls keeps millis; shortTime reads RFC 3339, so today shows "13:05".
                val at = shortTime(Instant.ofEpochMilli(m.at).atOffset(ZoneOffset.UTC).toString())
                Card(m.name, (if (m.video) "Missed video call" else "Missed call") + ", $at") {
                    Pill("Call back", Ag.mint) { CallManager.call(m.ext, m.name) }
                    Pill("Dismiss", Ag.dim) { MissedCalls.dismiss(m) }
                }
            }
        }

        Text("Add a person", style = ag(20, 800))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                textStyle = ag(20),
                placeholder = { Text("Their chat name", style = ag(18, 500, Ag.dim)) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = agFieldColors(),
            )
            Button(
                onClick = { Contacts.add(name); name = "" },
                modifier = Modifier.heightIn(min = 56.dp),
                enabled = name.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Ag.sky, contentColor = Ag.onBright),
            ) { Text("Add", style = ag(20, 800, Ag.onBright)) }
        }
        // Set when the core does not know the name yet, e.g. no private message exchanged.
        Contacts.addNote?.let { Text(it, style = ag(17, 500, Ag.amber)) }

        Text("People", style = ag(20, 800))
        val book = Contacts.byRecent()
        if (book.isEmpty()) {
            Text(
                "No one here yet. Type a person's chat name above and tap Add. " +
                    "People you write to privately are added by themselves.",
                style = ag(18, 500, Ag.dim),
            )
        }
        book.forEach { c ->
            Card(
                c.name, "Number ${c.ext}",
                onClick = { CallManager.call(c.ext, c.name) },
                onLongClick = { AppState.startPrivate(c.name) },
            ) {
                Pill("Call", Ag.mint) { CallManager.call(c.ext, c.name) }
                Pill("Video", Ag.sky) { videoStart { CallManager.call(c.ext, c.name, video = it) } }
                Pill("Remove", Ag.dim) { Contacts.remove(c) }
            }
        }
    }
}

/**
 * One person: picture, name and a second line, with a row of actions under them. When onClick
 * is given the whole card is one target as well (tap, and press and hold); the actions inside
 * keep their own taps.
 */
@Composable
private fun Card(
    name: String,
    line: String,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ag.surface)
            .then(
                if (onClick == null) Modifier
                else Modifier.combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Avatar(name)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(name, style = ag(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(line, style = ag(16, 500, Ag.dim), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
    }
}

/** One plainly labelled action; the actions of a card share its width equally. */
@Composable
private fun RowScope.Pill(label: String, colour: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .background(Ag.bg, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = ag(18, 800, colour)) }
}

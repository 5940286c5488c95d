/*
 * Draws the Compose screens for the chat list tab and a generic tab that share a title bar and a
 * bottom tab bar. ChatsScreen builds one lazy list of group rooms, a "Find rooms" action and
 * direct messages, and ChatRowItem draws each entry from its ChatRow. That row drawing uses
 * Avatar, shortTime and an unread badge. No selection or list state is kept here: the caller
 * passes the selected tab index, the rows and the connection flags, and taps go back only through
 * the onOpen, onFindRooms and onTab callbacks.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.Avatars
import com.telnotec.agnative.ChatRow
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns an RFC 3339 timestamp with an offset into a short label in the device's zone. Today gives
 * 24-hour "HH:mm". Dates strictly after six days ago give a weekday: on day 10, day 5 gives its
 * weekday but day 4 gives "4" plus the month. Later dates also take the weekday branch, since they
 * are after that bound too. Null, empty or unparsable input returns "", and callers treat that as
 * "show nothing".
 */
fun shortTime(rfc3339: String?): String {
    if (rfc3339.isNullOrEmpty()) return ""
    return try {
        val z = OffsetDateTime.parse(rfc3339).atZoneSameInstant(ZoneId.systemDefault())
        val today = LocalDate.now()
        when {
            z.toLocalDate() == today -> z.format(DateTimeFormatter.ofPattern("HH:mm"))
            // Locale.UK fixes the weekday and month abbreviations to English, whatever the device
            // language is.
            z.toLocalDate().isAfter(today.minusDays(6)) ->
                z.format(DateTimeFormatter.ofPattern("EEE", Locale.UK))
            else -> z.format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))
        }
    } catch (_: Exception) {
        ""
    }
}

/**
 * A pill holding a coloured dot and a label. The ok flag alone picks mint on okBg or amber on a
 * fixed dark background, and the dot and the text always share the same foreground colour.
 */
@Composable
fun StatusBadge(text: String, ok: Boolean) {
    val (bg, fg) = if (ok) Ag.okBg to Ag.mint else Color(0xFF3A2A0E) to Ag.amber
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(10.dp).background(fg, CircleShape))
        Text(text, style = ag(17, 700, fg))
    }
}

/**
 * Shows the cached bitmap for the name, cropped to a circle or to a rounded square. The second
 * argument to Avatars.bitmap is true only for sizes above 64, so the default 46 gives false.
 */
@Composable
fun Avatar(name: String, size: Int = 46, circle: Boolean = true) {
    Avatars.changed // observe for live load
    val bmp = Avatars.bitmap(name, size > 64)
    val shape = if (circle) CircleShape else RoundedCornerShape(14.dp)
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(size.dp).clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Fallback when no bitmap is available: avatarColours gives a background and foreground
        // pair for the name, and the pair is destructured here.
        val (bg, fg) = avatarColours(name)
        Box(
            modifier = Modifier.size(size.dp).background(bg, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The initial's font size scales with the avatar, 21 at the default size of 46.
            // Integer division rounds down, so 92 gives 42 and 30 gives 13. An empty name leaves
            // the box with no letter.
            Text(
                name.take(1).uppercase(),
                style = ag((size * 21) / 46, 800, fg),
            )
        }
    }
}

/**
 * The 20dp start padding matches the horizontal padding of the chat rows, so the captions line up
 * with them.
 */
@Composable
fun SectionTitle(t: String) {
    Text(
        t.uppercase(),
        modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 18.dp, bottom = 6.dp),
        style = ag(16, 700, Ag.dim),
    )
}

/**
 * The whole row, at least 72dp tall, is one click target that hands the row back to onOpen. It has
 * a leading picture, a weighted text column that takes the spare width, and a trailing column for
 * the time and the unread count.
 */
@Composable
private fun ChatRowItem(row: ChatRow, onOpen: (ChatRow) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(role = Role.Button) { onOpen(row) }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Rooms always get the same people icon in a rounded tile. Only direct messages use
        // Avatar.
        if (row.room) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(Ag.surface, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.people, null, Modifier.size(26.dp), tint = Ag.sky)
            }
        } else {
            Avatar(row.name)
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                row.name,
                style = ag(20, 700),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Preview rules in order: no last text gives "No messages yet" for rooms and nothing
            // for direct messages. The user's own message gets a "You: " prefix even in rooms.
            // Other room messages are prefixed with the sender, and direct messages show the text
            // alone.
            val preview = when {
                row.lastText == null -> if (row.room) "No messages yet" else ""
                row.lastMine -> "You: ${row.lastText}"
                row.room -> "${row.lastFrom}: ${row.lastText}"
                else -> row.lastText
            }
            // An empty preview drops the second line, so a direct message without history shows
            // only its name.
            if (preview.isNotEmpty()) {
                Text(
                    preview,
                    style = ag(17, 500, Ag.dim),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // When shortTime returns "", no time text is drawn.
            val ts = shortTime(row.lastTime)
            if (ts.isNotEmpty()) Text(ts, style = ag(16, 500, Ag.dim))
            // The badge appears only for positive counts. The 28dp minimum keeps one digit round,
            // and the horizontal padding lets longer counts widen it.
            if (row.unread > 0) {
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 28.dp, minHeight = 28.dp)
                        .background(Ag.sky, CircleShape)
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 99 are capped, so 100 shows "99+" and 99 shows "99".
                    Text(
                        if (row.unread > 99) "99+" else row.unread.toString(),
                        style = ag(17, 800, Ag.onBright),
                    )
                }
            }
        }
    }
}

/**
 * Four fixed tabs with indices 0 to 3. A tab is highlighted only when its index equals selected.
 * No state is kept here, so the highlight moves only when the caller recomposes with a new
 * selected value after onSelect.
 */
@Composable
fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    val items = listOf(
        Triple("Chats", Icons.chat, 0),
        Triple("Calls", Icons.phone, 1),
        Triple("Documents", Icons.folder, 2),
        Triple("Me", Icons.me, 3),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ag.nav)
            .navigationBarsPadding()
            .padding(8.dp),
    ) {
        items.forEach { (label, icon, idx) ->
            val active = idx == selected
            val tint = if (active) Ag.sky else Ag.dim
            // Equal weights split the width evenly. Role.Tab marks each entry as a tab for
            // accessibility services.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.Tab) { onSelect(idx) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, null, Modifier.size(26.dp), tint = tint)
                Text(
                    label,
                    style = ag(
                        16,
                        if (active) 700 else 500,
                        tint,
                    ),
                )
            }
        }
    }
}

@Composable
fun ChatsScreen(
    connection: String,
    connected: Boolean,
    rooms: List<ChatRow>,
    dms: List<ChatRow>,
    header: (@Composable () -> Unit)?,
    onOpen: (ChatRow) -> Unit,
    onFindRooms: () -> Unit,
    selected: Int,
    onTab: (Int) -> Unit,
) {
    // The list takes the weight, so the title bar stays at the top and the bottom bar stays at the
    // bottom while the rows scroll.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ag.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ag.nav)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Chats", style = ag(28, 800))
            StatusBadge(connection, connected)
        }
        LazyColumn(Modifier.weight(1f)) {
                // The optional header, when given, scrolls with the list as its first item.
                header?.let { item { it() } }
                item { SectionTitle("Group rooms") }
                // The empty-rooms message depends on connected, so it tells apart "no rooms" and
                // "not loaded yet".
                if (rooms.isEmpty()) {
                    item {
                        Text(
                            if (connected) "You are not in any rooms yet."
                            else "Rooms appear once connected.",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            style = ag(18, 500, Ag.dim),
                        )
                    }
                }
                // Keys get an "r" or "d" prefix so that a room and a direct message with the same
                // target stay distinct in this one LazyColumn, which rejects duplicate keys.
                // Targets must still be unique within each list.
                items(rooms, key = { "r" + it.target }) { room -> ChatRowItem(room, onOpen) }
                item {
                    // Taps are disabled and the label is dimmed while disconnected, so onFindRooms
                    // is only called when connected is true.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 60.dp)
                            .clickable(enabled = connected, role = Role.Button, onClick = onFindRooms)
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .background(Ag.okBg, RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+", style = ag(28, 800, Ag.mint))
                        }
                        Text(
                            "Find rooms",
                            style = ag(
                                20,
                                700,
                                if (connected) Ag.mint else Ag.dim,
                            ),
                        )
                    }
                }
                item { SectionTitle("Direct messages") }
                // Shown only when there are no direct-message rows.
                if (dms.isEmpty()) {
                    item {
                        Text(
                            "Press and hold a connected contact to message them privately.",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            style = ag(18, 500, Ag.dim),
                        )
                    }
                }
                items(dms, key = { "d" + it.target }) { dm -> ChatRowItem(dm, onOpen) }
                item {
                    Text(
                        "Connected contacts are also listed in Calls and Documents so you do not have to leave this screen.",
                        modifier = Modifier.padding(20.dp),
                        style = ag(16, 500, Ag.dim),
                    )
                }
            }
        BottomBar(selected, onTab)
    }
}

/**
 * Uses the same title bar and bottom bar as ChatsScreen. The body is a plain column that scrolls
 * as a whole rather than a lazy list: the dimmed line comes first, then the optional content, and
 * both are spaced 16dp apart.
 */
@Composable
fun PlaceholderTab(
    title: String,
    line: String,
    selected: Int,
    onTab: (Int) -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ag.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ag.nav)
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            Text(title, style = ag(28, 800))
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(line, style = ag(19, 500, Ag.dim))
            content?.invoke()
        }
        BottomBar(selected, onTab)
    }
}

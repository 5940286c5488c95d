/*
 * Draws two full-screen lists that share one private header: a directory of rooms and the member
 * list of an open conversation. Each screen takes its data and callbacks from the caller and keeps
 * no state of its own. Taps and the system back gesture are handed back through the onJoin, onPick
 * and onBack lambdas, and navigation is left to the caller. The header's back button and
 * BackHandler call the same onBack, so both exits behave alike.
 */
package com.telnotec.agnative.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telnotec.agnative.DirectoryRoom
import com.telnotec.agnative.OpenConversation

/** A screen header: back button, title and optional subtitle. */
@Composable
private fun Header(title: String, subtitle: String?, onBack: () -> Unit) {
    // The background comes before statusBarsPadding, so the nav colour extends behind the status
    // bar while the title sits below it; swapping the two would leave the status bar area
    // uncoloured.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ag.nav)
            .statusBarsPadding()
            .padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The 52dp button gives a larger touch target than the 28dp arrow drawn inside it.
        IconButton(onClick = onBack, modifier = Modifier.size(52.dp)) {
            Icon(Icons.back, null, Modifier.size(28.dp), Ag.accent)
        }
        // weight(1f) gives the title column all the width left after the back button, so a long
        // title stays beside the button.
        Column(Modifier.weight(1f)) {
            Text(title, style = ag(22, 800))
            if (subtitle != null) Text(subtitle, style = ag(16, 500, Ag.dim))
        }
    }
}

/** The room directory. Tap a room to join it. */
@Composable
fun DirectoryScreen(
    rooms: List<DirectoryRoom>,
    connected: Boolean,
    onBack: () -> Unit,
    onJoin: (DirectoryRoom) -> Unit
) {
    // While this screen is composed, the system back gesture goes to onBack instead of the default
    // handling.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        // The subtitle reads "Looking…" until at least one room arrives, then shows the count, for
        // example "12 rooms".
        Header(
            "Find rooms",
            if (rooms.isNotEmpty()) "${rooms.size} rooms" else "Looking…",
            onBack
        )
        // weight(1f) fills the space under the header, and navigationBarsPadding keeps the last
        // row above the navigation bar.
        LazyColumn(Modifier.weight(1f).navigationBarsPadding()) {
            // With no rooms, the single message row depends on connected: a connected client is
            // told the list is being fetched, otherwise "Not connected." is shown.
            if (rooms.isEmpty()) {
                item {
                    Text(
                        if (connected) "Asking the server for the list of rooms…"
                        else "Not connected.",
                        style = ag(19, 500, Ag.dim),
                        modifier = Modifier.padding(20.dp)
                    )
                }
            }
            // Rows are keyed by target, so each room in the list must have a distinct target;
            // LazyColumn rejects duplicate keys.
            items(rooms, key = { it.target }) { room ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 76.dp)
                        .clickable(role = Role.Button) { onJoin(room) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(46.dp).background(Ag.surface, RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.people, null, Modifier.size(26.dp), Ag.sky) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(room.name, style = ag(20, 700),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A blank topic becomes null and listOfNotNull drops it. For example,
                        // people = 3 with topic "Games" gives "3 people · Games", while people = 1
                        // with a blank topic gives "1 person".
                        Text(
                            listOfNotNull(
                                if (room.people == 1) "1 person" else "${room.people} people",
                                room.topic.ifBlank { null }
                            ).joinToString(" · "),
                            style = ag(17, 500, Ag.dim),
                            maxLines = 2, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Only the label and colour change for rooms already joined; tapping the row
                    // still calls onJoin in both cases.
                    Text(if (room.joined) "Open" else "Join",
                        style = ag(18, 800, if (room.joined) Ag.dim else Ag.mint))
                }
            }
        }
    }
}

/** The member list of a conversation. Tap someone to message them privately. */
@Composable
fun PeopleScreen(
    c: OpenConversation,
    me: String,
    onBack: () -> Unit,
    onPick: (String) -> Unit
) {
    BackHandler(onBack = onBack)
    // Sorting by the lowercase name orders people without regard to case, so ["bob", "Alice"]
    // becomes ["Alice", "bob"]. The sort is redone on every recomposition.
    val people = c.people.sortedBy { it.lowercase() }
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        Header(
            "People in ${c.name}",
            if (people.size == 1) "1 person" else "${people.size} people",
            onBack
        )
        Text(
            "Tap someone to send them a private message.",
            style = ag(18, 500, Ag.dim),
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp)
        )
        LazyColumn(Modifier.weight(1f).navigationBarsPadding()) {
            // Each name is its own key, so the people list must not contain the same exact string
            // twice.
            items(people, key = { it }) { person ->
                val isMe = person.equals(me, ignoreCase = true)
                // For the user's own row, clickable is disabled, so onPick is only ever called
                // with someone else's name.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 68.dp)
                        .clickable(enabled = !isMe, role = Role.Button) { onPick(person) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(person)
                    Text(
                        if (isMe) "$person (you)" else person,
                        style = ag(20, 700, if (isMe) Ag.dim else Ag.text),
                        modifier = Modifier.weight(1f)
                    )
                    // The "Message" prompt is left off the user's own row, which instead gets the
                    // dim "(you)" label.
                    if (!isMe) Text("Message", style = ag(18, 800, Ag.mint))
                }
            }
        }
    }
}

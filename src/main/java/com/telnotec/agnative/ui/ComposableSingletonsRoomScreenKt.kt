/*
 * Holds fixed pieces of the room screen as composable lambdas in fields, created once and shared
 * by callers: icons for back, people and send, two text labels and a single-glyph close mark. Only
 * the empty-room line takes LazyItemScope, so it alone serves as a lazy-list item.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable singletons. */
@Suppress("ktlint")
object ComposableSingletonsRoomScreenKt {
  internal var backIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Back to chats", Modifier.size(28.dp), Ag.text)
  }

  internal var peopleIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.people, "People in this room", Modifier.size(26.dp), Ag.text)
  }

  internal var removeLabel: @Composable (() -> Unit) = @Composable {
    Text("Remove from list", style = ag(18, 600))
  }

  internal var noMessages: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text("No messages here yet. Say hello!", style = ag(19, 500, Ag.dim))
  }

  /**
   * Tinted with Ag.onBright rather than Ag.text, unlike the other icons here.
   */
  internal var sendIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.send, "Send", Modifier.size(21.dp), Ag.onBright)
  }

  internal var closeMark: @Composable (() -> Unit) = @Composable {
    Text("\u2715", style = ag(20, 800, Ag.text))
  }
}

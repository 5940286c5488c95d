/*
 * Holds fixed pieces of the chats screen as composable lambdas kept in fields, so each is built
 * once and every caller shares the same instance. All take a LazyItemScope receiver and serve as
 * lazy-list items. Being var, reassigning one changes it for every user.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable singletons. */
@Suppress("ktlint")
object ComposableSingletonsChatsScreenKt {
  internal var roomsTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Rooms")
  }

  internal var messagesTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Messages")
  }

  internal var noMessages: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No messages yet.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
      )
  }

  /**
   * Adds 12.dp of vertical space and draws nothing else.
   */
  internal var spacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(12.dp))
  }
}

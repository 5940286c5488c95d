/*
 * Holds fixed pieces of the documents screens as composable lambdas kept in fields, created once
 * and shared by every caller. Most take a LazyItemScope receiver and serve as lazy-list items:
 * section headings, status lines and notes. The RowScope ones fit row content slots, and the plain
 * ones fit slots with no receiver. Two items read AppState or Docs each time they compose, so
 * their wording follows that state; the rest always show the same text.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.AppState
import com.telnotec.agnative.Docs

/** Shared composable singletons. */
@Suppress("ktlint")
object ComposableSingletonsDocsScreenKt {
  /**
   * Back icon at 28.dp tinted with Ag.text, identical to the back icon kept for the More screens.
   */
  internal var `lambda-1`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Back", Modifier.size(28.dp), Ag.text)
  }

  internal var `lambda-2`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Note()
  }

  /**
   * When AppState.online is true the line says documents are unavailable right now; when it is
   * false the line reads Not connected instead.
   */
  internal var `lambda-3`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    val text = if (AppState.online) {
      "Documents are not available right now."
    } else {
      "Not connected."
    }

    Text(
      text = text,
      style = ag(19, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  internal var `lambda-4`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Invitations")
  }

  internal var `lambda-5`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("My space")
  }

  internal var `lambda-6`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Shared with me")
  }

  internal var `lambda-7`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Folders")
  }

  internal var `lambda-8`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Loading…",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  /**
   * Same body as lambda-2; both only call Note().
   */
  internal var `lambda-9`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Note()
  }

  internal var `lambda-10`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Shared holds your share folders. To make a share folder or choose who can see it, use Documents on the web. Open a folder here to read, add or send its documents.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  internal var `lambda-11`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No documents here yet.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  /**
   * Emits no UI at all.
   */
  internal var `lambda-12`: @Composable (() -> Unit) = {
  }

  internal var `lambda-13`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel",
      style = ag(18, 700),
      )
  }

  internal var `lambda-14`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Delete",
      style = ag(18, 800, Ag.red),
      )
  }

  /**
   * Same text and ag arguments as lambda-13, held as a separate field.
   */
  internal var `lambda-15`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel",
      style = ag(18, 700),
      )
  }

  /**
   * Takes no receiver, so it fits slots that expect plain content rather than list items or rows.
   */
  internal var `lambda-16`: @Composable (() -> Unit) = @Composable {
    Text(
      text = "It goes to the bin. Chats you posted it in can no longer open it.",
      style = ag(17, 500, Ag.dim),
      )
  }

  internal var `lambda-17`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Tap a page to zoom in.",
      style = ag(17, 600, Ag.dim),
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
      )
  }

  /**
   * Docs.sharingOwn() is called on each composition: true picks the chat-access sentence, false
   * the folder-access sentence; both use the same style and padding.
   */
  internal var `lambda-18`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    val text = if (Docs.sharingOwn()) {
      "The people in the chat you choose can open this document, not the rest of the folder."
    } else {
      "Only people who can open this folder can read it."
    }

    Text(
      text = text,
      style = ag(17, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  /**
   * Uses the same ag arguments and 20.dp padding as lambda-8 and lambda-11.
   */
  internal var `lambda-19`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No chats yet.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }
}

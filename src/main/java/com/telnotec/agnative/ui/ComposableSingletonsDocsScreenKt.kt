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
  internal var backIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Back", Modifier.size(28.dp), Ag.text)
  }

  internal var listsNote: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Note()
  }

  /**
   * When AppState.online is true the line says documents are unavailable right now; when it is
   * false the line reads Not connected instead.
   */
  internal var unavailable: @Composable (LazyItemScope.() -> Unit) = @Composable {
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

  internal var invitationsTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Invitations")
  }

  internal var mySpaceTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("My space")
  }

  internal var sharedWithMeTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Shared with me")
  }

  internal var foldersTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionTitle("Folders")
  }

  internal var loading: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Loading…",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  /**
   * Same body as listsNote; both only call Note().
   */
  internal var folderNote: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Note()
  }

  internal var sharedExplained: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Shared holds your share folders. To make a share folder or choose who can see it, use Documents on the web. Open a folder here to read, add or send its documents.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  internal var noDocuments: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No documents here yet.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }

  /**
   * Emits no UI at all.
   */
  internal var nothing: @Composable (() -> Unit) = {
  }

  internal var cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel",
      style = ag(18, 700),
      )
  }

  internal var deleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Delete",
      style = ag(18, 800, Ag.red),
      )
  }

  /**
   * Same text and ag arguments as cancelLabel, held as a separate field.
   */
  internal var cancelLabelCopy: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel",
      style = ag(18, 700),
      )
  }

  /**
   * Takes no receiver, so it fits slots that expect plain content rather than list items or rows.
   */
  internal var deleteExplained: @Composable (() -> Unit) = @Composable {
    Text(
      text = "It goes to the bin. Chats you posted it in can no longer open it.",
      style = ag(17, 500, Ag.dim),
      )
  }

  internal var zoomHint: @Composable (LazyItemScope.() -> Unit) = @Composable {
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
  internal var shareExplained: @Composable (LazyItemScope.() -> Unit) = @Composable {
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
   * Uses the same ag arguments and 20.dp padding as loading and noDocuments.
   */
  internal var noChats: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No chats yet.",
      style = ag(18, 500, Ag.dim),
      modifier = Modifier.padding(20.dp),
      )
  }
}

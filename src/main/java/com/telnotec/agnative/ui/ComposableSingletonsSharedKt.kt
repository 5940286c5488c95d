/*
 * Keeps two back-arrow icon lambdas in fields, reused by every caller, that differ only in content
 * description. Screen readers therefore announce either closing a picture or going back to the
 * chat.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable singletons. */
@Suppress("ktlint")
object ComposableSingletonsSharedKt {
  internal var closePictureIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Close the picture", Modifier.size(28.dp), Ag.text)
  }

  internal var backToChatIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Back to the chat", Modifier.size(28.dp), Ag.text)
  }
}

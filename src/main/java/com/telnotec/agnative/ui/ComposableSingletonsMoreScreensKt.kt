/*
 * Keeps one back-arrow icon lambda, 28.dp and tinted with Ag.text, in a field so every caller
 * reuses a single instance.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable singletons. */
@Suppress("ktlint")
object ComposableSingletonsMoreScreensKt {
  internal var backIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.back, "Back", Modifier.size(28.dp), Ag.text)
  }
}

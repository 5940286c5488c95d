/*
 * Stops playback of whichever VideoView the state holds at dispose time; if it holds null, nothing
 * happens.
 */
package com.telnotec.agnative.ui

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VideoStopDisposable(private val player: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() { player.value?.stopPlayback() }
}

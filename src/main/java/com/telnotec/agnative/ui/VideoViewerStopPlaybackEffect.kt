/*
 * Disposal handle that stops whichever VideoView the state holds at disposal time, and does
 * nothing if it holds null.
 */
package com.telnotec.agnative.ui

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VideoViewerStopPlaybackEffect(private val player: MutableState<VideoView?>) :
        DisposableEffectResult {
    override fun dispose() {
        player.value?.stopPlayback()
    }
}

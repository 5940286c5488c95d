/*
 * Disposal handle that turns the view's keepScreenOn flag off when the effect is disposed.
 */
package com.telnotec.agnative.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class VideoViewerKeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}

/*
 * Turns the view's keep-screen-on flag off when the owning Compose effect is disposed.
 */
package com.telnotec.agnative.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}

/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package com.telnotec.agnative

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}

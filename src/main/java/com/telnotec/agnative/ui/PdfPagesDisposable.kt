/*
 * Disposal for the PDF view queues the renderer's close behind any page renders already submitted,
 * then stops the worker from accepting further tasks.
 */
package com.telnotec.agnative.ui

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

// Closes the PDF renderer on its worker, then shuts the worker down.
internal class PdfPagesDisposable(
    private val worker: ExecutorService,
    private val renderer: PdfRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        worker.execute(PdfRendererCloser(renderer))
        worker.shutdown()
    }
}

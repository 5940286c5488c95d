/*
 * Rasterises one PDF page on an executor and delivers the bitmap through Compose state. The call
 * returns as soon as the task is queued, not when rendering finishes.
 */
package com.telnotec.agnative.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

// Renders a single PDF page to a bitmap on the rendering worker (width capped at 2000 px)
// and posts the result, or null on failure, onto the main thread.
internal suspend fun renderPdfPage(worker: ExecutorService, renderer: PdfRenderer, index: Int, width: Int, bitmapState: MutableState<Bitmap?>) {
    worker.execute {
        val out = try {
            renderer.openPage(index).use { page ->
                val w = width.coerceAtMost(2000)
                // The height keeps the page's aspect ratio at the capped width. For example, width
                // 3000 on a 612×792 page gives w 2000 and h 2588. The height is held at 1 or more
                // so createBitmap never gets zero.
                val h = (w.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // A new bitmap starts transparent, so it is filled with opaque white first, and
                // areas the page leaves unpainted show as white.
                bmp.eraseColor(0xFFFFFFFF.toInt())
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        } catch (_: Exception) { null }
        // The page is already closed by use here. The state write is posted to the main looper
        // instead of being made on the worker thread.
        Handler(Looper.getMainLooper()).post { bitmapState.value = out }
    }
}

/*
 * Wraps the closing of a possibly null PdfRenderer in a Runnable so that an executor can queue it.
 */
package com.telnotec.agnative.ui

import android.graphics.pdf.PdfRenderer

// Closes the PdfRenderer on the rendering worker, ignoring any failure.
internal class PdfRendererCloser(private val renderer: PdfRenderer?) : Runnable {
    override fun run() { try { renderer?.close() } catch (_: Exception) {} }
}

/*
 * Stands in for the phone's PDF renderer (pdfium behind android.graphics.pdf.PdfRenderer), which
 * Robolectric cannot run: shadows of PdfRenderer and PdfRenderer.Page that hand the work to
 * PDFBox. robolectric.properties names both (shadows=…), so the tests and the start use them.
 */
package com.telnotec.agnative.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The renderer owns the descriptor it is given, as the phone's does: the bytes are read from its
 * start and the descriptor is closed. A file that is not a PDF throws IOException from the
 * constructor, as pdfium's "file not in PDF format or corrupted" does.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(input).use { it.channel.position(0); it.readBytes() }
        doc = Loader.loadPDF(bytes)
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    /** Pages are made through their own (private) constructor, which [ShadowPdfPage] takes over. */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() { synchronized(doc) { doc.close() } }
}

/**
 * A page's size is its crop box in points (1/72 inch), turned with the page's rotation, as
 * pdfium reports it. render() draws the whole page scaled to the bitmap's width (a 612 pt wide
 * page into a 1224 px bitmap renders at scale 2) over the bitmap's top-left corner; the clip and
 * matrix are not used, as the app passes null for both.
 */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    /** Width and height in points, swapped for pages turned a quarter. */
    private fun size(): Pair<Float, Float> {
        val page = owner.doc.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 != 0) box.height to box.width else box.width to box.height
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = Math.round(size().first)

    @Implementation
    protected fun getHeight(): Int = Math.round(size().second)

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val doc = owner.doc
        val image = synchronized(doc) { PDFRenderer(doc).renderImage(index, destination.width / size().first) }
        val w = minOf(image.width, destination.width)
        val h = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    /** A page holds nothing of its own (the document is its renderer's), so closing it frees nothing. */
    @Implementation
    protected fun close() {}
}

/*
 * Fills Compose state for an attachment picked by content Uri: its MIME type, its display name
 * and, for images, a reduced preview bitmap. The type is written first and then gates whether any
 * image decoding happens.
 */
package com.telnotec.agnative.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import kotlin.math.max

fun loadPendingPreview(
    ctx: Context,
    uri: Uri,
    typeState: MutableState<String>,
    nameState: MutableState<String>,
    bmpState: MutableState<Bitmap?>,
) {
    val cr = ctx.contentResolver
    // An unknown type becomes an empty string, which fails the image/ check below, so no decode is
    // tried.
    val type = cr.getType(uri).orEmpty()
    typeState.value = type
    cr.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // The name is updated only when the provider reports a display name column, so
            // otherwise nameState keeps its earlier value.
            if (nameIdx >= 0) {
                nameState.value = c.getString(nameIdx).orEmpty()
            }
        }
    }
    // bmpState is written only inside this branch, so a non-image leaves it unchanged.
    if (typeState.value.startsWith("image/")) {
        bmpState.value = try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // Power-of-two sample size keeping the decoded longer side below 1800 px
            var sample = 1
            // For a 4000 by 3000 image the sample goes 1, 2, 4 and stops because 4000 / 8 = 500 is
            // below 900, giving a 1000 by 750 decode. If the bounds decode fails, the sizes stay
            // negative and the sample stays 1.
            while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 900) sample *= 2
            // Each read opens a fresh stream because the bounds pass, the EXIF read and the full
            // decode each use up their stream.
            val exif = try { cr.openInputStream(uri)?.use { ExifInterface(it) } } catch (_: Exception) { null }
            val dec = BitmapFactory.Options().apply { inSampleSize = sample }
            val raw = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, dec) }
            raw?.let { Shared.upright(it, exif) }
        } catch (_: Exception) {
            // Any failure while opening or decoding clears the preview instead of throwing.
            null
        }
    }
}

/*
 * Fetches the upload and, when a file comes back, decodes it with 2048; otherwise returns null.
 */
package com.telnotec.agnative.ui

import android.content.Context
import android.graphics.Bitmap

internal suspend fun imageViewerBitmap(ctx: Context, u: Shared.Upload): Bitmap? =
    Shared.fetch(ctx, u)?.let { Shared.decode(it, 2048) }

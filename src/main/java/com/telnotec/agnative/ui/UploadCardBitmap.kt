/*
 * Same fetch-then-decode path as the image viewer, but decodes with 720; returns null when fetch
 * yields nothing.
 */
package com.telnotec.agnative.ui

import android.content.Context
import android.graphics.Bitmap

internal suspend fun uploadCardBitmap(ctx: Context, u: Shared.Upload): Bitmap? =
    Shared.fetch(ctx, u)?.let { Shared.decode(it, 720) }

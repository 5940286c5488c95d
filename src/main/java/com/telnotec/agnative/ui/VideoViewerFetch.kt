/*
 * Passes straight through to Shared.fetch, so the video viewer gets its file or null.
 */
package com.telnotec.agnative.ui

import android.content.Context

import java.io.File

internal suspend fun videoViewerFetch(ctx: Context, u: Shared.Upload): File? = Shared.fetch(ctx, u)

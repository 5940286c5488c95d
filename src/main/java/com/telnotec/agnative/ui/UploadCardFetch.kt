/*
 * Passes straight through to Shared.fetch, returning its file or null unchanged.
 */
package com.telnotec.agnative.ui

import android.content.Context

import java.io.File

internal suspend fun uploadCardFetch(ctx: Context, u: Shared.Upload): File? = Shared.fetch(ctx, u)

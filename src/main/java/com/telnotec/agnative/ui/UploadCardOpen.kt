/*
 * Fetches the upload on the IO dispatcher, then clears the caller's busy flag back on the calling
 * context. It then opens the file, or shows a long toast when fetch returned null.
 */
package com.telnotec.agnative.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadCardOpen(ctx: Context, u: Shared.Upload, busy: MutableState<Boolean>) {
        val f = withContext(Dispatchers.IO) { uploadCardFetch(ctx, u) }
        busy.value = false
        if (f != null) Shared.openFile(ctx, f, u)
        else Toast.makeText(ctx, "That file could not be downloaded", Toast.LENGTH_LONG).show()
    }

/*
 * Camera permission for screens that start the camera: rememberCamera gives a function that runs
 * the caller's start at once when the camera is allowed, and otherwise asks Android first and runs
 * it only after a yes.
 */
package com.telnotec.agnative

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Returns `{ start -> … }`. The start waiting for an answer is kept until the answer comes; a
 * refusal drops it and says why nothing happened. Example: onCamera(startCamera) with the
 * permission already granted runs startCamera() straight away.
 */
@Composable
fun rememberCamera(): (() -> Unit) -> Unit {
    val ctx = LocalContext.current
    val waiting = remember { arrayOfNulls<() -> Unit>(1) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val start = waiting[0]
        waiting[0] = null
        if (granted) start?.invoke()
        else Toast.makeText(ctx, "The camera needs your permission.", Toast.LENGTH_LONG).show()
    }
    return remember(ask) {
        { start ->
            if (ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                start()
            } else {
                waiting[0] = start
                ask.launch(Manifest.permission.CAMERA)
            }
        }
    }
}

/*
 * Hosts the in-call screen. Each launch or new intent carrying the answer flag answers through
 * CallManager, asking for camera permission first when video is wanted, and the permission result
 * then completes the answer. Resume and pause keep CallManager.appVisible in step with whether
 * this screen is in front, and the composed content finishes the activity once CallManager.ui
 * becomes null.
 */
package com.telnotec.agnative

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import com.telnotec.agnative.ui.AgTheme

/**
 * Full-screen call UI shown over the lock screen on answer. Reads live call state
 * from [CallManager]; closes when the call is over. Handles calls arriving while
 * it's already open (onNewIntent) and answering from a cold-start intent.
 */
class CallActivity : ComponentActivity() {

    override fun onResume() { super.onResume(); CallManager.appVisible = true }
    override fun onPause() { CallManager.appVisible = false; super.onPause() }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); answerFrom(intent) }

    @Suppress("DEPRECATION")
    private fun answerFrom(i: Intent?) {
        if (i == null || !i.getBooleanExtra("answer", false)) return
        // Removing the flag means a second pass over this same Intent object returns early instead
        // of answering the call twice.
        i.removeExtra("answer")
        val wantVideo = i.getBooleanExtra("video", false)
        if (wantVideo && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Answering is deferred to onRequestPermissionsResult, which receives this same
            // request code.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 9)
        } else CallManager.answer(video = wantVideo)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // The call is answered whatever the user chose, and video is used only if the camera was
        // granted. A refusal, or an empty results array, answers as audio only.
        if (code == 9) CallManager.answer(video = results.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and turn the screen on.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        answerFrom(intent)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        setContent {
            AgTheme {
                val ui = CallManager.ui
                // Close the screen once there is no call state left.
                LaunchedEffect(ui == null) {
                    if (ui == null) finish()
                }
                if (ui != null) CallScreen(ui)
            }
        }
    }
}

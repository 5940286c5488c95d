/*
 * The full-screen call UI that CallActivity shows while CallManager.ui is set: the other member's
 * picture and name, where the call stands in plain words (a running time once connected), and
 * the buttons for that moment: "Answer" / "Answer with video" / "Decline" while it rings, then
 * round buttons for mute, speaker, camera, flip and hang up, and none once it has ended. Every
 * tap goes to CallManager; this screen keeps no call state of its own and keeps the screen on
 * while it is shown.
 * rememberVideoStart, shared with the Calls tab, asks for the camera before a video call.
 */
package com.telnotec.agnative

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.ui.Ag
import com.telnotec.agnative.ui.Avatar
import com.telnotec.agnative.ui.Icons
import com.telnotec.agnative.ui.ag
import kotlinx.coroutines.delay

@Composable
fun CallScreen(ui: CallUi) {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDispose(view)
    }
    val videoStart = rememberVideoStart()
    Column(
        Modifier
            .fillMaxSize()
            .background(Ag.bg)
            .systemBarsPadding()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Who and where the call stands take the room the buttons leave, so on a short screen
        // the buttons stay whole and the picture is cut instead.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(ui.name, 112)
            Text(ui.name, style = ag(32, 800), textAlign = TextAlign.Center)
            Text(phaseLine(ui), style = ag(22, 500, Ag.dim), textAlign = TextAlign.Center)
        }
        if (ui.phase == CallPhase.Incoming) {
            Wide("Answer", Icons.phone, Ag.mint) { CallManager.answer() }
            if (ui.video) Wide("Answer with video", Icons.video, Ag.sky) { videoStart { CallManager.answer(video = it) } }
            Wide("Decline", Icons.hangup, Ag.red) { CallManager.decline() }
        } else if (ui.phase != CallPhase.Ended) {
            // Equal shares of the width, so four buttons still fit a narrow phone.
            Row(Modifier.fillMaxWidth()) {
                val share = Modifier.weight(1f)
                Round(if (ui.muted) "Muted" else "Mute", Icons.mic, ui.muted, share) { CallManager.toggleMute() }
                Round(if (ui.speaker) "Speaker on" else "Speaker", Icons.speaker, ui.speaker, share) { CallManager.toggleSpeaker() }
                // Turning the camera on asks for it first; a refusal leaves it off.
                Round(if (ui.cameraOn) "Camera on" else "Camera", Icons.video, ui.cameraOn, share) {
                    if (ui.cameraOn) CallManager.toggleCamera() else videoStart { if (it) CallManager.toggleCamera() }
                }
                if (ui.cameraOn) {
                    Round(if (ui.frontCamera) "Flip" else "Back camera", Icons.flip, !ui.frontCamera, share) { CallManager.flipCamera() }
                }
            }
            Round("Hang up", Icons.hangup, false, colour = Ag.red) { CallManager.hangup() }
        }
    }
}

/**
 * Where the call stands. Once connected it is the time since connectedAt as mm:ss, counted again
 * every second, e.g. 75 s shows "01:15" and an hour and five seconds "60:05".
 */
@Composable
private fun phaseLine(ui: CallUi): String {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(ui.connectedAt) {
        while (ui.connectedAt > 0L) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    return when (ui.phase) {
        CallPhase.Incoming -> if (ui.video) "Incoming video call" else "Incoming call"
        CallPhase.Calling -> "Calling…"
        CallPhase.Ringing -> "Ringing…"
        CallPhase.Connecting -> "Connecting…"
        CallPhase.Connected -> {
            val s = ((now - ui.connectedAt) / 1000).coerceAtLeast(0)
            "%02d:%02d".format(s / 60, s % 60)
        }
        CallPhase.Ended -> if (ui.ended.isEmpty()) "Call ended" else "Call ended: ${ui.ended}"
    }
}

/** A full-width answer or decline button, tall enough to hit without looking. */
@Composable
private fun Wide(label: String, icon: ImageVector, colour: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .background(colour, RoundedCornerShape(32.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(28.dp), tint = Ag.onBright)
        Text(label, style = ag(22, 800, Ag.onBright))
    }
}

/**
 * A round 56dp button with its word under it; button and word are one touch target. A toggle
 * that is on fills bright, so its state shows by colour as well as by the word ("Muted").
 */
@Composable
private fun Round(
    label: String,
    icon: ImageVector,
    on: Boolean,
    modifier: Modifier = Modifier,
    colour: Color = Ag.sky,
    onClick: () -> Unit,
) {
    // Hang up (red) is always filled, as it is an action and not a toggle.
    val fill = if (on || colour == Ag.red) colour else Ag.surface
    Column(
        modifier
            .widthIn(min = 64.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(56.dp).background(fill, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp), tint = if (fill == Ag.surface) Ag.text else Ag.onBright)
        }
        Text(label, style = ag(16, 700, if (on) Ag.text else Ag.dim), textAlign = TextAlign.Center)
    }
}

/**
 * Starts something that wants the camera, passing whether it may use it: at once when the
 * permission is already granted, else after asking. A refusal still runs it with false, so a
 * video call goes ahead as a voice call rather than not at all.
 */
@Composable
internal fun rememberVideoStart(): ((Boolean) -> Unit) -> Unit {
    val ctx = LocalContext.current
    var waiting by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        waiting?.invoke(granted)
        waiting = null
    }
    return { start ->
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) start(true)
        else {
            waiting = start
            ask.launch(Manifest.permission.CAMERA)
        }
    }
}

/*
 * The Me tab (BottomBar tab 3): who is signed in and their picture with a way to change it, the
 * switch that mirrors the address book into the phone's contacts, the update status line, the
 * people blocked (with Unblock), the last lines of the diagnostics log, and Sign out. Everything
 * here reads Compose state held by Avatars, Contacts, Updates and Blocks, and taps call them.
 */
package com.telnotec.agnative

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.ui.Ag
import com.telnotec.agnative.ui.Avatar
import com.telnotec.agnative.ui.PlaceholderTab
import com.telnotec.agnative.ui.ag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The log is read once each time the tab opens, off the main thread since it is a file. The
 * phone-contacts switch is re-read from the per-login setting then too, because it is stored per
 * account and phoneOn may still hold the previous account's value.
 */
@Composable
fun MeTab(selected: Int, onTab: (Int) -> Unit) {
    val ctx = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Avatars.upload(ctx, uri)
    }
    LaunchedEffect(Unit) { Contacts.phoneOn = Contacts.phoneEnabled() }
    val log by produceState("") {
        value = withContext(Dispatchers.IO) {
            try {
                Diag.log?.tail(20) ?: ""
            } catch (_: Exception) {
                ""
            }
        }
    }
    PlaceholderTab("Me", "Signed in as ${AppState.me.ifBlank { AppState.login }}", selected, onTab) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Avatar(AppState.login, 92)
            TextButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.heightIn(min = 52.dp),
            ) { Text("Change picture", style = ag(19, 800, Ag.sky)) }
        }
        Avatars.uploadNote?.let { Text(it, style = ag(17, 500, Ag.dim)) }

        // The whole row is the switch, so the target is the row's full width and 56dp high.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(Contacts.phoneOn, role = Role.Switch) { Contacts.setPhone(it) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Show my contacts in the phone's address book", Modifier.weight(1f), style = ag(19, 700))
            Switch(
                checked = Contacts.phoneOn,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Ag.onBright,
                    checkedTrackColor = Ag.mint,
                    uncheckedThumbColor = Ag.dim,
                    uncheckedTrackColor = Ag.surface,
                    uncheckedBorderColor = Ag.border,
                ),
            )
        }

        Text(Updates.status ?: "Version ${BuildConfig.VERSION_NAME}", style = ag(18, 500))

        if (Blocks.entries.isNotEmpty()) {
            Text("Blocked", style = ag(20, 800))
            Blocks.entries.forEach { e ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(e.shown, style = ag(19, 700))
                        Text(
                            when {
                                e.calls && e.messages -> "Calls and messages"
                                e.calls -> "Calls"
                                else -> "Messages"
                            },
                            style = ag(16, 500, Ag.dim),
                        )
                    }
                    TextButton(
                        onClick = { Blocks.set(e.shown, calls = false, messages = false) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Unblock", style = ag(18, 800, Ag.sky)) }
                }
            }
        }

        if (log.isNotBlank()) {
            Text("Recent events", style = ag(20, 800))
            Text(log, style = ag(14, 500, Ag.dim))
        }

        Button(
            onClick = { ChatService.signOut(ctx) },
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Ag.red, contentColor = Ag.text),
        ) { Text("Sign out", style = ag(21, 800)) }
    }
}

/*
 * Draws a sign-in form that collects a chat name, a password and a remember-password choice, then
 * hands all three to the caller's onSignIn callback. The parameters only seed the form's own state
 * when it is first composed, and from then on the form keeps its own state. Pressing the button
 * marks the form busy and clears the password field. The form stays locked until the caller passes
 * a non-null error, which is shown above the button and ends the busy state. This code never
 * stores or checks the password itself; that is left to onSignIn.
 */
package com.telnotec.agnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The error parameter is the only signal back from onSignIn, so a failed attempt must produce a
 * non-null error or the button stays on "Signing in…" for good.
 */
@Composable
fun SignInScreen(
    error: String?,
    lastUser: String,
    rememberPassword: Boolean,
    savedPassword: String,
    onSignIn: (String, String, Boolean) -> Unit,
) {
    // remember keeps this first value, so a later change to lastUser does not overwrite what the
    // user has typed; the same holds for savedPassword and rememberPassword below.
    var name by remember { mutableStateOf(lastUser) }
    // When a saved password is passed in, the field starts filled, so the button can be enabled
    // without any typing.
    var password by remember { mutableStateOf(savedPassword) }
    // Set true on submit and reset only by the error effect below, which stops a second tap from
    // calling onSignIn again while an attempt is in progress.
    var busy by remember { mutableStateOf(false) }
    var revealPassword by remember { mutableStateOf(false) }
    // Seeded from rememberPassword and sent to onSignIn as its third argument.
    var keep by remember { mutableStateOf(rememberPassword) }

    // A new error means the last attempt finished, so allow another one.
    LaunchedEffect(error) { if (error != null) busy = false }

    // Both text fields share these colours, so the name and password fields always look the same.
    val fieldColors = agFieldColors()

    // imePadding lifts the content above the on-screen keyboard, so the lower fields and the
    // button stay reachable while typing.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ag.bg)
            .systemBarsPadding()
            .imePadding()
            .padding(28.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(76.dp).background(Ag.surface, RoundedCornerShape(22.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.chat, null, Modifier.size(40.dp), Ag.mint) }
            Text("Autism Meetup", style = ag(32, 800))
            Text(
                "Sign in with your chat name and password",
                style = ag(19, 500, Ag.dim),
                textAlign = TextAlign.Center,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Chat name", style = ag(18, 700))
            // The Username content type lets autofill offer a saved name. Autocorrect is off so a
            // chat name is not rewritten while it is typed.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.Username },
                textStyle = ag(20),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Password", style = ag(18, 700))
            // The Password content type pairs this field with the name field for autofill.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .semantics { contentType = ContentType.Password },
                textStyle = ag(20),
                visualTransformation =
                    if (revealPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(
                        onClick = { revealPassword = !revealPassword },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        // The label names the action the tap will perform, so it reads "Show"
                        // while the text is masked.
                        Text(
                            if (revealPassword) "Hide" else "Show",
                            style = ag(18, 800, Ag.sky),
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
            )
        }

        // Making the whole row clickable widens the touch target to at least 52dp. The Checkbox
        // keeps its own callback, so a tap on either the box or the text flips keep exactly once.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp)
                .clickable(role = Role.Checkbox) { keep = !keep },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = keep,
                onCheckedChange = { keep = it },
                colors = CheckboxDefaults.colors(
                    checkedColor = Ag.sky,
                    uncheckedColor = Ag.dim,
                    checkmarkColor = Ag.onBright,
                ),
            )
            Column(verticalArrangement = Arrangement.Top) {
                Text("Remember password on this phone", style = ag(19, 700))
                Text(
                    "Saved encrypted, and you stay signed in after the app restarts.",
                    style = ag(16, 500, Ag.dim),
                )
            }
        }

        // The error stays on screen until the caller passes null.
        if (error != null) {
            Text(error, style = ag(18, 700, Ag.amber))
        }

        // A blank name is rejected, so "   " keeps the button off. The password only has to be
        // non-empty, so a password of a single space is accepted.
        val ready = !busy && name.isNotBlank() && password.isNotEmpty()
        // Only the name is trimmed: "  sam " reaches onSignIn as "sam", while the password is
        // passed exactly as typed. onSignIn gets the password string before the field is cleared.
        // Because the field is then empty, the user must type the password again after a failure
        // before ready turns true.
        Button(
            onClick = { busy = true; onSignIn(name.trim(), password, keep); password = "" },
            modifier = Modifier.fillMaxWidth().height(58.dp),
            enabled = ready,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Ag.sky, contentColor = Ag.onBright,
            ),
        ) { Text(if (busy) "Signing in…" else "Sign in", style = ag(21, 800, Ag.onBright)) }

        // This note follows the checkbox live, so it always describes the choice that the next
        // sign-in will send.
        Text(
            if (keep) "Kept when you sign out. Untick to delete it from this phone."
            else "Your password is not stored on this phone.",
            style = ag(17, 500, Ag.dim),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

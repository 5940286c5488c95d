/*
 * Draws one conversation, either a chat room or a private chat, as a header, a scrolling message
 * list, an attachment staging area and a composer bar, with a full-screen viewer laid over
 * everything when an upload card is tapped. RoomScreen owns the screen state: the draft, the
 * staged attachment, the camera photo Uri, the picker toggle and the upload being viewed. The
 * draft and the staged attachment are keyed on the conversation target, so opening another
 * conversation clears them. The photo picker, the document picker and the camera all feed one
 * staging lambda. Sending hands a staged Uri to Shared.startUpload and plain text to onSend, while
 * Bubble, Body and PendingPreview draw the pieces.
 */
package com.telnotec.agnative.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.telnotec.agnative.AppState
import com.telnotec.agnative.Blocks
import com.telnotec.agnative.Docs
import com.telnotec.agnative.OpenConversation
import com.telnotec.agnative.ShownMessage
import com.telnotec.agnative.rememberCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders one message's content. An upload is looked up first and a document link only when there
 * is no upload, so a message never gets both cards. Action messages skip both lookups. Both
 * results are remembered on the message text, so recomposition does not parse the text again.
 */
@Composable
private fun Body(message: ShownMessage, mine: Boolean, onUpload: (Shared.Upload) -> Unit) {
    val upload = remember(message.text) { if (message.action) null else Shared.upload(message.text) }
    val docLink = remember(message.text) { if (message.action || upload != null) null else Docs.findLink(message.text) }
    val text = when {
        // The matched link is cut out of the text and the rest is trimmed. A message that was
        // nothing but the upload URL becomes empty, so only the card is drawn and no text bubble
        // follows it.
        upload != null -> message.text.replace(upload.url, "").trim()
        docLink != null -> message.text.replace(docLink.first, "").trim()
        // Action messages read as the sender's name followed by the text, and use the heavier
        // style value below.
        message.action -> "${message.from} ${message.text}"
        else -> message.text
    }
    if (upload != null) UploadCard(upload, onUpload)
    if (docLink != null) DocCard(docLink.second)
    if (text.isNotEmpty()) {
        // Own bubbles have a small top-end corner and other bubbles a small top-start corner, so
        // each bubble points toward its side of the list.
        val shape = if (mine)
            RoundedCornerShape(topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
        else
            RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
        MessageText(
            text = text,
            style = ag(19, if (message.action) 700 else 500),
            modifier = Modifier
                .widthIn(max = 290.dp)
                .background(if (mine) Ag.mine else Ag.surface, shape)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}

/**
 * Lays out one message row. Own messages are right-aligned under a "You" line with the time, and
 * never show an avatar, so showSender is ignored for them. For other people, a 38 dp spacer
 * replaces the avatar when showSender is false, so a run of messages from one sender keeps its
 * text aligned.
 */
@Composable
private fun Bubble(message: ShownMessage, showSender: Boolean, onUpload: (Shared.Upload) -> Unit) {
    if (message.mine) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End
        ) {
            Text("You  ${shortTime(message.time)}", style = ag(16, 500, Ag.dim))
            Body(message, true, onUpload)
        }
        return
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showSender) Avatar(message.from, 38) else Spacer(Modifier.width(38.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            if (showSender) Row(verticalAlignment = Alignment.Top) {
                Text(message.from, style = ag(16, 700))
                Text("  ${shortTime(message.time)}", style = ag(16, 500, Ag.dim))
            }
            Body(message, false, onUpload)
        }
    }
}

/**
 * When connected is false, attaching and sending are disabled and the header warns in amber.
 * onSend only ever receives trimmed plain text, because attachments go to Shared.startUpload
 * instead.
 */
@Composable
fun RoomScreen(
    c: OpenConversation,
    connected: Boolean,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onPeople: () -> Unit
) {
    // The system back gesture does the same as the header back button.
    BackHandler(onBack = onBack)
    var draft by remember(c.target) { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Set by tapping an upload card in any bubble. While it is non-null, the viewer is drawn over
    // the whole screen.
    var viewing by remember { mutableStateOf<Shared.Upload?>(null) }
    // Attachment chosen to send; it uploads only when the message is sent.
    var pending by remember(c.target) { mutableStateOf<Uri?>(null) }
    // Holds the file the camera writes into, created before launch. The TakePicture result reports
    // only success or failure, not the location, so the Uri has to be kept here.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // While this is non-null an upload is running, and the attach button, the picker row and the
    // send button are all disabled.
    val sending = Shared.sending

    // Picking or taking media only stages it.
    val pick: (Uri?) -> Unit = { uri -> if (uri != null) { pending = uri; pickerOpen = false } }
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(), pick
    )
    // Any file type can be attached.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(), pick
    )
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { taken ->
        val uri = photoUri
        // A successful shot stages its Uri through the same path as a picked file. A cancelled
        // shot discards the prepared photo file through Shared.dropPhotos. If photoUri is null,
        // nothing happens.
        if (uri != null) if (taken) pick(uri) else Shared.dropPhotos(context)
    }
    // Launching the camera goes through onCamera with startCamera as its argument, rather than
    // starting the camera directly.
    val onCamera = rememberCamera()
    // Creates the target Uri first and launches only when it is non-null, so the result callback
    // always finds photoUri set.
    val startCamera: () -> Unit = {
        photoUri = Shared.newPhotoUri(context)
        photoUri?.let { takePicture.launch(it) }
    }

    // Keyed on the message count, so each new message scrolls the list to its last item. Changes
    // that keep the count the same do not scroll. An empty list is skipped so the index never
    // becomes -1.
    LaunchedEffect(c.messages.size) {
        if (c.messages.isNotEmpty()) listState.animateScrollToItem(c.messages.size - 1)
    }

    // The outer Box lets the media viewer at the end draw on top of the whole column.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        // Compact header: back, name, and a people button for rooms or a block menu for private chats.
        Row(
            Modifier.fillMaxWidth().background(Ag.nav).statusBarsPadding()
                .padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(52.dp)) {
                ComposableSingletonsRoomScreenKt.backIcon()
            }
            Column(Modifier.weight(1f)) {
                Text(c.name, style = ag(22, 800))
                // Order matters: the disconnected warning takes priority over the people count.
                // For example, one person gives "1 person here" and three give "3 people here".
                val status = when {
                    !connected -> "Not connected: messages will not send"
                    c.room -> if (c.people.size == 1) "1 person here" else "${c.people.size} people here"
                    else -> "Private messages"
                }
                Text(status, style = ag(16, 500, if (connected) Ag.dim else Ag.amber))
            }
            // Rooms get a people button, and private chats get the block menu instead.
            if (c.room) {
                IconButton(
                    onClick = onPeople,
                    modifier = Modifier.size(52.dp).background(Ag.surface, RoundedCornerShape(12.dp))
                ) { ComposableSingletonsRoomScreenKt.peopleIcon() }
            } else {
                Box {
                    var overflowOpen by remember { mutableStateOf(false) }
                    // Reading the entries makes this recompose when blocks change.
                    Blocks.entries
                    val callsBlocked = Blocks.callsBlocked(c.name)
                    val messagesBlocked = Blocks.messagesBlocked(c.name)
                    IconButton(
                        onClick = { overflowOpen = true },
                        modifier = Modifier.size(52.dp).background(Ag.surface, RoundedCornerShape(12.dp))
                    ) {
                        // The menu glyph turns red when either calls or messages from this name
                        // are blocked.
                        Text("⋮", style = ag(26, 800, if (callsBlocked || messagesBlocked) Ag.red else Ag.text))
                    }
                    DropdownMenu(expanded = overflowOpen, onDismissRequest = { overflowOpen = false }) {
                        // Each item shows and requests the opposite of the current state read
                        // above, and closes the menu first.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    (if (callsBlocked) "Unblock calls from " else "Block calls from ") + c.name,
                                    style = ag(18, 600)
                                )
                            },
                            onClick = {
                                overflowOpen = false
                                Blocks.request(c.name, !callsBlocked)
                            }
                        )
                        DropdownMenuItem(
                            text = {
                                Text(
                                    (if (messagesBlocked) "Unblock messages from " else "Block messages from ") + c.name,
                                    style = ag(18, 600)
                                )
                            },
                            onClick = {
                                overflowOpen = false
                                Blocks.request(c.name, messages = !messagesBlocked)
                            }
                        )
                        // Removes this conversation's name from the list kept by AppState.
                        DropdownMenuItem(
                            text = { ComposableSingletonsRoomScreenKt.removeLabel() },
                            onClick = {
                                overflowOpen = false
                                AppState.removeFromList(c.name)
                            }
                        )
                    }
                }
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Blocking hides messages only in private chats. A room is never hidden, even if its
            // name matches a blocked name.
            val blocked = !c.room && Blocks.messagesBlocked(c.name)
            if (blocked) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "You have blocked messages from ${c.name}. Their messages are hidden.",
                            style = ag(19, 500, Ag.dim)
                        )
                        // This link unblocks through Blocks.set directly, while the header menu
                        // goes through Blocks.request.
                        Text(
                            "Unblock messages",
                            style = ag(18, 800, Ag.mint),
                            modifier = Modifier
                                .clickable(role = Role.Button) { Blocks.set(c.name, messages = false) }
                                .padding(vertical = 6.dp)
                        )
                    }
                }
            } else if (c.messages.isEmpty()) {
                item { ComposableSingletonsRoomScreenKt.noMessages(this) }
            }
            if (!blocked) {
                // showSender is true for the first message and whenever the sender or the mine
                // flag differs from the message above. For example, three messages in a row from
                // one person show the avatar and name only on the first.
                items(c.messages.size) { index ->
                    val message = c.messages[index]
                    val previous = c.messages.getOrNull(index - 1)
                    Bubble(message, previous == null || previous.from != message.from || previous.mine != message.mine) { viewing = it }
                }
            }
        }

        // While a file uploads, its progress text shows here.
        if (sending != null) Text(
            sending.orEmpty(),
            style = ag(16, 600, Ag.dim),
            modifier = Modifier.fillMaxWidth().background(Ag.nav).padding(horizontal = 18.dp, vertical = 6.dp)
        )

        // Attachment choices appear as large buttons above the composer.
        if (pickerOpen && sending == null) {
            // This row stays hidden while an upload runs, even if pickerOpen is still true.
            Row(
                Modifier.fillMaxWidth().background(Ag.nav).padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each choice closes the row before launching, so on return the composer shows the
                // staged item and not the menu.
                Choice("Camera") { pickerOpen = false; onCamera(startCamera) }
                Choice("Photos") { pickerOpen = false; photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
                Choice("File") { pickerOpen = false; filePicker.launch(arrayOf("*/*")) }
            }
        }

        // A staged attachment: shown above the composer, with a removal control.
        pending?.let { uri ->
            PendingPreview(uri) { pending = null; Shared.dropPhotos(context) }
        }

        // The composer is one bar, taking up no more height than it needs: attach
        // button, expanding text field, round send button.
        Row(
            Modifier.fillMaxWidth().background(Ag.nav)
                .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Sending needs a connection, no running upload, and either non-blank text or a staged
            // attachment. A draft of only spaces with nothing staged cannot be sent.
            val canSend = connected && sending == null && (draft.isNotBlank() || pending != null)
            // With an attachment staged, the trimmed draft, possibly empty, goes with the upload,
            // and both the attachment and the draft are cleared. Otherwise only non-blank text is
            // sent. The keyboard Send action also calls this, bypassing the button's enabled flag,
            // which is why the conditions are checked again here.
            val send = {
                val photo = pending
                if (photo != null && connected && sending == null) {
                    // Start the upload in the background.
                    Shared.startUpload(context, photo, c.target, draft.trim())
                    pending = null; draft = ""
                } else if (photo == null && connected && sending == null && draft.isNotBlank()) { onSend(draft.trim()); draft = "" }
            }
            // Toggles the attachment row open and closed.
            IconButton(
                onClick = { pickerOpen = !pickerOpen },
                enabled = connected && sending == null,
                modifier = Modifier.size(44.dp)
            ) {
                // Sky while the menu is open, the normal text colour when attaching is possible,
                // and dim otherwise.
                Icon(
                    Icons.attach,
                    if (pickerOpen) "Close the send menu" else "Send a photo or file",
                    Modifier.size(24.dp),
                    when {
                        pickerOpen -> Ag.sky
                        connected && sending == null -> Ag.text
                        else -> Ag.dim
                    }
                )
            }
            Box(
                Modifier.weight(1f)
                    .heightIn(min = 44.dp)
                    .background(Ag.input, RoundedCornerShape(22.dp))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder sits beneath the field only while the draft is empty. Its
                // wording changes when an attachment is staged, because the text is then optional.
                if (draft.isEmpty()) Text(
                    if (pending != null) "Add a message (optional)" else "Write a message",
                    style = ag(17, 500, Ag.dim)
                )
                // Grows up to five lines, then scrolls. The keyboard shows a Send key that calls
                // send.
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    textStyle = ag(17),
                    cursorBrush = SolidColor(Ag.sky),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Send
                    ),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // One round send button: sky blue when there is something to send,
            // grey otherwise.
            IconButton(
                onClick = send,
                enabled = canSend,
                modifier = Modifier.size(44.dp)
                    .background(if (canSend) Ag.sky else Ag.slate, CircleShape)
            ) { ComposableSingletonsRoomScreenKt.sendIcon() }
        }
    }
        // Videos open in VideoViewer and every other kind in ImageViewer. Closing either one
        // clears viewing, which removes the overlay.
        viewing?.let { if (it.kind == Shared.Kind.Video) VideoViewer(it) { viewing = null } else ImageViewer(it) { viewing = null } }
    }
}

/// One large, plainly labelled attachment choice.
@Composable
private fun RowScope.Choice(label: String, onClick: () -> Unit) {
    // weight(1f) inside the row's scope makes the three choices share the width equally.
    Box(
        Modifier.weight(1f).heightIn(min = 52.dp)
            .background(Ag.surface, RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(label, style = ag(18, 800, Ag.text)) }
}

/// The attachment chosen to send, shown above the composer with a remove control.
@Composable
private fun PendingPreview(uri: Uri, onClear: () -> Unit) {
    val context = LocalContext.current
    // The three states are reset whenever the Uri changes, and loadPendingPreview fills them on
    // the IO dispatcher. Until it returns, the file row shows "File" with the label worked out
    // from an empty name.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val name = remember(uri) { mutableStateOf("") }
    val mime = remember(uri) { mutableStateOf("") }
    LaunchedEffect(uri) {
        withContext(Dispatchers.IO) { loadPendingPreview(context, uri, mime, name, bitmap) }
    }
    Box(
        Modifier.fillMaxWidth().background(Ag.nav).padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
    ) {
        // A decoded bitmap replaces the file row entirely. The row appears only when no bitmap was
        // produced.
        bitmap.value?.let {
            Image(
                it.asImageBitmap(),
                "Picture to send",
                contentScale = ContentScale.Fit,
                modifier = Modifier.align(Alignment.Center).heightIn(max = 260.dp).clip(RoundedCornerShape(12.dp))
            )
        } ?: Row(
            Modifier.fillMaxWidth().background(Ag.surface, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                when {
                    // Videos without a bitmap show a play glyph. Otherwise the label is the
                    // extension, uppercased and cut to four characters: "report.pdf" gives "PDF",
                    // "clip.jpeg" gives "JPEG", "archive.tar.gz" gives "GZ", and a name without a
                    // dot gives "FILE".
                    mime.value.startsWith("video/") -> "▶"
                    else -> name.value.substringAfterLast('.', "FILE").uppercase().take(4)
                },
                style = ag(16, 800, Ag.sky)
            )
            // An empty name shows as "File", and long names are cut to two lines so the row keeps
            // its height.
            Text(name.value.ifEmpty { "File" }, style = ag(17, 700), maxLines = 2, modifier = Modifier.weight(1f))
        }
        // The remove control, always over the top of the preview.
        IconButton(
            onClick = onClear,
            modifier = Modifier.align(Alignment.TopEnd).size(44.dp).background(Color(0xCC000000), CircleShape)
        ) { ComposableSingletonsRoomScreenKt.closeMark() }
    }
}

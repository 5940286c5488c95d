/*
 * Compose widgets for chat content: message text with tappable links, cards for posted files,
 * full-screen picture and video viewers, and cards for shared documents. Each widget fetches off
 * the main thread in a LaunchedEffect keyed on the upload's url or the document id, and keeps the
 * result in state remembered under that same key, so a new key starts from empty and loads again.
 * Taps go to helpers in Shared and Docs for opening, saving and fetching. UploadCard sends
 * pictures and videos back through onViewImage, and the caller decides what to show; both viewers
 * close through onClose, which the system back button also calls.
 */
package com.telnotec.agnative.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.telnotec.agnative.Docs
import com.telnotec.agnative.Docs.CardState
import com.telnotec.agnative.ui.Shared.Kind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn

// ── Shared widgets ──────────────────────────────────────────────────────────

/** Shows a message with its links underlined and tappable. */
@Composable
fun MessageText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    // Read here because the link click lambdas run outside composition, where LocalContext cannot
    // be read.
    val context = LocalContext.current
    // The loop below expects these ranges in ascending order and not overlapping, because each one
    // is cut from the text starting at the previous range's end; the result is remembered per
    // text, so the scan runs again only when the text changes.
    val links = remember(text) { Shared.links(text) }
    // With no links, a plain Text is drawn and no annotated string is built.
    if (links.isEmpty()) {
        Text(text, modifier, style = style)
        return
    }
    val linkStyle = TextLinkStyles(SpanStyle(color = Ag.sky, textDecoration = TextDecoration.Underline))
    // Keyed on text alone, so linkStyle and context are the ones captured when this text was first
    // composed.
    val annotated = remember(text) {
        buildAnnotatedString {
            var position = 0
            for (range in links) {
                append(text.substring(position, range.first))
                val matched = text.substring(range)
                // Lowercase only the scheme; the rest of the address is kept as written.
                val scheme = matched.substringBefore("://")
                val url = scheme.lowercase() + matched.substring(scheme.length)
                val annotation = LinkAnnotation.Url(url, linkStyle) {
                    Shared.openLink(context, url)
                }
                // The finally block pops the link even if append throws, so later text is never
                // left inside the annotation.
                val index = pushLink(annotation)
                try {
                    append(matched)
                } finally {
                    pop(index)
                }
                // IntRange is inclusive, so plain text resumes one character past range.last.
                position = range.last + 1
            }
            // The text after the last link, which is empty when a link ends the message.
            append(text.substring(position))
        }
    }
    Text(annotated, modifier, style = style)
}

/** A posted file: pictures are shown inline, anything else as a tappable row. */
@Composable
fun UploadCard(u: Shared.Upload, onViewImage: (Shared.Upload) -> Unit) {
    val context = LocalContext.current
    // Coroutines started from this scope for opening and saving are cancelled when the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    if (u.kind == Kind.Image) {
        // Keyed on url, so a different upload starts from null and never shows the previous
        // picture.
        val bmp = remember(u.url) { mutableStateOf<Bitmap?>(null) }
        // A null bitmap means either the fetch is still running or it has failed;
        // this tells the two apart.
        val failed = remember(u.url) { mutableStateOf(false) }
        // The decode runs on the IO dispatcher, and both state writes happen after it returns,
        // back in the effect's own context.
        LaunchedEffect(u.url) {
            bmp.value = withContext(Dispatchers.IO) { Shared.loadBitmap(context, u) }
            // failed is set only after the load finishes, so while it runs, a null bitmap with
            // failed still false shows the loading box.
            failed.value = bmp.value == null
        }
        val image = bmp.value
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = "Picture: ${u.name}. Tap to view.",
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .heightIn(max = 320.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Image) { onViewImage(u) },
                contentScale = ContentScale.Fit
            )
            // Returning here keeps the file row below from also being drawn under the picture.
            return
        }
        // Three outcomes: the picture is shown, the box says it is loading, or the load failed and
        // the code falls through to the file row.
        if (!failed.value) {
            Box(
                Modifier.size(200.dp, 140.dp).background(Ag.surface, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) { Text("Loading picture…", style = ag(16, 500, Ag.dim)) }
            return
        }
        // Fall through: an image file we could not load is at least a file we can open.
    }
    // Images that failed and files that never were images both open the same way.
    val opening = remember(u.url) { mutableStateOf(false) }
    Row(
        Modifier
            .widthIn(max = 290.dp)
            .background(Ag.surface, RoundedCornerShape(12.dp))
            .clickable(enabled = !opening.value, role = Role.Button) {
            // Videos go back through onViewImage like pictures; every other kind, including an
            // image that failed to load, is opened by Shared.openUpload.
            if (u.kind == Kind.Video) onViewImage(u)
            else {
                // Show that the file is being opened until it is.
                opening.value = true
                scope.launch {
                    Shared.openUpload(context, u)
                    // Cleared once openUpload returns, which enables the row again and restores
                    // the status text.
                    opening.value = false
                }
            }
        }.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            Modifier.size(44.dp).background(Ag.nav, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The badge is the upper-cased extension cut to four characters: "docx" gives "DOCX",
            // "markdown" gives "MARK", and an empty extension gives "FILE".
            val mark = when (u.kind) {
                Kind.Video -> "▶"
                else -> u.ext.uppercase().take(4).ifEmpty { "FILE" }
            }
            // The play glyph is set larger than the extension text.
            Text(mark, style = ag(if (u.kind == Kind.Video) 22 else 14, 800, Ag.sky))
        }
        Column(Modifier.weight(1f)) {
            Text(
                u.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = ag(17, 700)
            )
            // "Opening…" takes priority over the kind, so a video is never shown as opening,
            // because videos never set the flag.
            Text(
                when {
                    opening.value -> "Opening…"
                    u.kind == Kind.Video -> "Tap to play"
                    else -> "Tap to open"
                },
                style = ag(15, 500, Ag.dim)
            )
            // On its own control: tapping anywhere else on the card opens the file.
            Text(
                "Save to phone",
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clickable(role = Role.Button) { Shared.saveAndSay(context, u, scope) }
                    .padding(vertical = 4.dp),
                style = ag(16, 800, Ag.mint)
            )
        }
    }
}

/**
 * Full-screen viewer for a picture upload that supports pinch zoom, drag and saving; it decodes
 * its own copy of the bitmap, separate from the one UploadCard loads.
 */
@Composable
fun ImageViewer(u: Shared.Upload, onClose: () -> Unit) {
    // System back calls onClose, the same as the close button, but only while this viewer is
    // composed.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    // Scope for the "Save to phone" button below.
    val scope = rememberCoroutineScope()
    val bmp = remember(u.url) { mutableStateOf<Bitmap?>(null) }
    // There is no failed state here, so a null result leaves the loading text in place.
    LaunchedEffect(u.url) { bmp.value = withContext(Dispatchers.IO) { Shared.loadBitmap(context, u) } }
    // The zoom factor stays within 1x to 6x, and the offset is in pixels and applied as a
    // translation.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val state = rememberTransformableState { zoom, pan, _ ->
        // Pinch to zoom and drag to move. A picture that is not zoomed has nowhere
        // to move to, so the offset is reset at 1x.
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
        offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        val image = bmp.value
        if (image != null) {
            // transformable comes before graphicsLayer in the chain, so the gesture area stays the
            // full screen and is not scaled or moved with the picture.
            Image(
                image.asImageBitmap(),
                contentDescription = u.name,
                modifier = Modifier.fillMaxSize()
                    .transformable(state)
                    .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue,
                        translationX = offset.value.x, translationY = offset.value.y),
                contentScale = ContentScale.Fit
            )
        } else {
            Text("Loading picture…", Modifier.align(Alignment.Center), style = ag(18, 500, Ag.dim))
        }
        // Close button and title along the top.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same onClose that the back button calls.
            IconButton(onClick = onClose, modifier = Modifier.size(52.dp)) { closeIcon() }
            Text(u.name, Modifier.weight(1f), overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ag(18, 700))
        }
        // Drawn last in the Box, so the button sits above the picture and takes its own taps.
        Text(
            "Save to phone", Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 20.dp)
                .background(Ag.sky, RoundedCornerShape(24.dp))
                .clickable(role = Role.Button) { Shared.saveAndSay(context, u, scope) }
                .padding(horizontal = 28.dp, vertical = 14.dp),
            style = ag(18, 800, Ag.onBright)
        )
    }
}

/** Plays a posted video full screen. */
@Composable
fun VideoViewer(u: Shared.Upload, onClose: () -> Unit) {
    // System back closes the player the same way the close button does.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember(u.url) { mutableStateOf<java.io.File?>(null) }
    val failed = remember(u.url) { mutableStateOf(false) }
    // Same pattern as UploadCard: a null file after the load means it failed, and the two states
    // together decide which message shows.
    LaunchedEffect(u.url) {
        file.value = withContext(Dispatchers.IO) { Shared.loadFile(context, u) }
        failed.value = file.value == null
    }
    // Keep the screen on for as long as this is showing.
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on the view, so keepScreenOn is set while the player is composed and cleared when it
    // leaves.
    androidx.compose.runtime.DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        val current = file.value
        if (current != null) {
            // Held so the film can be stopped when this leaves the screen.
            val video = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<android.widget.VideoView?>(null) }
            // onDispose reads video.value when it runs, so it stops whichever view is current when
            // the file changes or the player leaves the screen.
            androidx.compose.runtime.DisposableEffect(current) {
                onDispose { video.value?.stopPlayback() }
            }
            AndroidView(
                factory = { ctx ->
                    android.widget.FrameLayout(ctx).apply {
                        val view = android.widget.VideoView(ctx)
                        addView(view, android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                            android.view.Gravity.CENTER))
                        // The playback controls are anchored to the video view.
                        val controller = android.widget.MediaController(ctx).apply {
                            setAnchorView(view)
                        }
                        view.setMediaController(controller)
                        view.setVideoPath(current.path)
                        // Playback starts only once the file is prepared, and the controls are
                        // shown for 3000 ms.
                        view.setOnPreparedListener {
                            view.start()
                            controller.show(3_000)
                        }
                        // Show a message when the file cannot be played.
                        view.setOnErrorListener { _, _, _ -> failed.value = true; true }
                        // Stored so that the DisposableEffect above can call stopPlayback.
                        video.value = view
                    }
                },
                modifier = Modifier.fillMaxSize().align(Alignment.Center)
            )
        } else {
            // Before a file exists: either the load is still running or it returned null.
            Text(
                if (failed.value) "This video could not be played" else "Loading video…",
                Modifier.align(Alignment.Center),
                style = ag(18, 500, Ag.dim)
            )
        }
        // A playback error after the file loaded; this text is drawn over the video view because
        // it comes later in the Box.
        if (failed.value && current != null) {
            Text(
                "This video could not be played",
                Modifier.align(Alignment.Center),
                style = ag(18, 500, Ag.dim)
            )
        }

        // A semi-transparent black bar keeps the close button, title and Save readable over the
        // video.
        Row(
            Modifier.fillMaxWidth().background(Color(0x99000000))
                .statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, modifier = Modifier.size(52.dp)) { closeIcon() }
            Text(
                u.name,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = ag(18, 700)
            )
            // Saves through the same saveAndSay helper that the picture viewer and the file card
            // use.
            Text(
                "Save",
                modifier = Modifier
                    .padding(end = 8.dp)
                    .background(Ag.sky, RoundedCornerShape(20.dp))
                    .clickable(role = Role.Button) { Shared.saveAndSay(context, u, scope) }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                style = ag(17, 800, Ag.onBright)
            )
        }
    }
}

/** A card for a shared document; tapping it opens the document once it is known. */
@Composable
fun DocCard(id: String) {
    val context = LocalContext.current
    // A document missing from Docs.cards is treated as still loading.
    val card = Docs.cards[id] ?: Docs.Card(CardState.Loading)
    // Docs.card(id) is started once for each id, and the card shows whatever Docs.cards holds each
    // time it composes.
    LaunchedEffect(id) { Docs.card(id) }
    // Ok and Failed cards can be tapped, so a failed fetch still lets the document be opened;
    // Loading, Locked and Gone cards cannot.
    val open = card.state == CardState.Ok || card.state == CardState.Failed
    Row(
        Modifier
            .widthIn(max = 290.dp)
            .background(Ag.surface, RoundedCornerShape(12.dp))
            .clickable(enabled = open, role = Role.Button) { Docs.openLink(context, id) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no dot in the name, substringAfterLast returns "", so the badge falls back to
        // "DOC"; "Report.final.pdf" gives "PDF".
        val ext = card.name.substringAfterLast('.', "").uppercase()
        Box(Modifier.size(44.dp).background(Ag.nav, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            when (card.state) {
                CardState.Locked -> Text("🔒", style = ag(20, 700))
                CardState.Ok -> Text(ext.take(4).ifEmpty { "DOC" }, style = ag(14, 800, Ag.sky))
                else -> Icon(Icons.doc, contentDescription = null, modifier = Modifier.size(26.dp), tint = Ag.sky)
            }
        }
        Column(Modifier.weight(1f)) {
            when (card.state) {
                CardState.Locked -> Text(
                    "Shared document. Only the people it was shared with can open it.",
                    style = ag(16, 600, Ag.dim)
                )
                CardState.Ok -> {
                    Text(card.name, overflow = TextOverflow.Ellipsis, maxLines = 2,
                        style = ag(17, 700))
                    Text(
                        listOf(Docs.sizeLabel(card.size), "Tap to open").filter { it.isNotBlank() }.joinToString(" · "),
                        style = ag(15, 500, Ag.dim)
                    )
                }
                CardState.Gone -> Text("This document is no longer there.", style = ag(16, 600, Ag.dim))
                CardState.Loading -> Text("Document…", style = ag(16, 600, Ag.dim))
                CardState.Failed -> Text("Document. Tap to open.", style = ag(16, 600, Ag.dim))
            }
        }
    }
}

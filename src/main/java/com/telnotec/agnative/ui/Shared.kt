/*
 * Compose widgets for chat content: message text with tappable links, cards for posted files,
 * full-screen picture and video viewers, and cards for shared documents. Each widget fetches off
 * the main thread in a LaunchedEffect keyed on the upload's url or the document id, and keeps the
 * result in state remembered under that same key, so a new key starts from empty and loads again.
 * Taps go to helpers in Shared and Docs for opening, saving and fetching. UploadCard sends
 * pictures and videos back through onViewImage, and the caller decides what to show; both viewers
 * close through onClose, which the system back button also calls.
 * The object Shared at the end holds those helpers: it recognises a posted file's link in a
 * message and the addresses in any text, uploads a staged attachment through the core with a
 * progress line, fetches posted files through the core into the cache, decodes pictures upright,
 * and opens or saves files with the phone's own apps and storage.
 */
package com.telnotec.agnative.ui

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.Gravity
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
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
import androidx.core.content.FileProvider
import com.telnotec.agnative.AppState
import com.telnotec.agnative.BuildConfig
import com.telnotec.agnative.Core
import com.telnotec.agnative.Docs
import com.telnotec.agnative.Docs.CardState
import com.telnotec.agnative.ui.Shared.Kind
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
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
            bmp.value = withContext(Dispatchers.IO) { uploadCardBitmap(context, u) }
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
            // image that failed to load, is opened by uploadCardOpen.
            if (u.kind == Kind.Video) onViewImage(u)
            else {
                // Show that the file is being opened until it is.
                opening.value = true
                scope.launch {
                    uploadCardOpen(context, u, opening)
                    // Cleared once uploadCardOpen returns, which enables the row again and restores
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
    // As in VideoViewer: a null result after the load means it failed, not that it still runs.
    val failed = remember(u.url) { mutableStateOf(false) }
    LaunchedEffect(u.url) {
        bmp.value = withContext(Dispatchers.IO) { imageViewerBitmap(context, u) }
        failed.value = bmp.value == null
    }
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
            Text(if (failed.value) "This picture could not be shown" else "Loading picture…",
                Modifier.align(Alignment.Center), style = ag(18, 500, Ag.dim))
        }
        // Close button and title along the top.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same onClose that the back button calls.
            IconButton(onClick = onClose, modifier = Modifier.size(52.dp)) { ComposableSingletonsSharedKt.closePictureIcon() }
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
    val file = remember(u.url) { mutableStateOf<File?>(null) }
    val failed = remember(u.url) { mutableStateOf(false) }
    // Same pattern as UploadCard: a null file after the load means it failed, and the two states
    // together decide which message shows.
    LaunchedEffect(u.url) {
        file.value = withContext(Dispatchers.IO) { videoViewerFetch(context, u) }
        failed.value = file.value == null
    }
    // Keep the screen on for as long as this is showing.
    val view = LocalView.current
    // Keyed on the view, so keepScreenOn is set while the player is composed and cleared when it
    // leaves.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        val current = file.value
        if (current != null) {
            // Held so the film can be stopped when this leaves the screen.
            val video = remember { mutableStateOf<VideoView?>(null) }
            // onDispose reads video.value when it runs, so it stops whichever view is current when
            // the file changes or the player leaves the screen.
            DisposableEffect(current) {
                onDispose { video.value?.stopPlayback() }
            }
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        val view = VideoView(ctx)
                        addView(view, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER))
                        // The playback controls are anchored to the video view.
                        val controller = MediaController(ctx).apply {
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
            IconButton(onClick = onClose, modifier = Modifier.size(52.dp)) { ComposableSingletonsSharedKt.backToChatIcon() }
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
    // Loading, Locked and Gone cards cannot. A tap goes through Shared.openLink, which leaves the
    // chat for the Documents tab, where the viewer shows.
    val open = card.state == CardState.Ok || card.state == CardState.Failed
    Row(
        Modifier
            .widthIn(max = 290.dp)
            .background(Ag.surface, RoundedCornerShape(12.dp))
            .clickable(enabled = open, role = Role.Button) { Shared.openLink(context, Docs.linkFor(id)) }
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

// ── Shared: chat files and links ────────────────────────────────────────────

/**
 * Chat files and links. A posted file travels as a link in an ordinary message; the core does the
 * transfers (command 25 uploads, command 26 fetches) and answers with "file" events, which AppState
 * hands to onFileEvent on the main thread. Fetched files are kept in the cache under their upload
 * id, so the card, the viewers, opening and saving share one download.
 */
object Shared {
    /** How a posted file is shown: inline picture, video player, or a file row. */
    enum class Kind { Image, Video, File }

    /**
     * A posted file as its link names it. url is the link exactly as it stands in the message, so
     * the message can cut it out; ext is lowercased and empty when the name has no dot.
     */
    data class Upload(val url: String, val name: String, val ext: String, val kind: Kind)

    /**
     * A chat-file link: host, a 32-character lowercase hex id, then the url-encoded name, which must
     * end at white space or the end of the text (a query or another path part makes it no link).
     */
    private val FILE_LINK = Regex("https://([^/\\s]+)/files/([0-9a-f]{32})/([^/\\s?#]+)(?=\\s|$)")

    /** An http(s) address in running text; its trailing punctuation is trimmed by links. */
    private val ADDRESS = Regex("(?i)\\bhttps?://[^\\s<>\"]+")

    private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val VIDEO = setOf("mp4", "m4v", "webm", "mov", "3gp", "mkv")

    /** The FileProvider that shares files under cacheDir (R.xml.shared_paths). */
    private val AUTHORITY = "${BuildConfig.APPLICATION_ID}.files"

    /** How long a fetch waits for the core's answer before it counts as failed. */
    private const val FETCH_WAIT_MS = 60_000L

    /**
     * The first file link of this server in a message, or null. With Docs.host "chat.example",
     * "look https://CHAT.example/files/<id>/Team%20photo.JPG" gives name "Team photo.JPG", ext
     * "jpg" and Kind.Image. The same link on another host, an id in capitals, or a name that does
     * not decode gives null.
     */
    fun upload(text: String): Upload? {
        val m = FILE_LINK.findAll(text).firstOrNull { it.groupValues[1].equals(Docs.host, ignoreCase = true) }
            ?: return null
        val name = try { URLDecoder.decode(m.groupValues[3], "UTF-8") } catch (_: IllegalArgumentException) { return null }
        val ext = name.substringAfterLast('.', "").lowercase()
        return Upload(m.value, name, ext, when (ext) { in IMAGE -> Kind.Image; in VIDEO -> Kind.Video; else -> Kind.File })
    }

    /**
     * Where the addresses are in a text, ascending and not overlapping, as MessageText cuts them
     * out. Punctuation that ends a sentence is not part of the address: in "see
     * HTTPS://a.example/x)." the range covers "HTTPS://a.example/x". A bare "https://" is no
     * address.
     */
    fun links(text: String): List<IntRange> = ADDRESS.findAll(text).mapNotNull { m ->
        val kept = m.value.trimEnd('.', ',', '!', '?', ')', ';', ':', '\'')
        if (kept.length > kept.indexOf("://") + 3) m.range.first until m.range.first + kept.length else null
    }.toList()

    /**
     * A document link of this server opens the document in the app, on the Documents tab where
     * Docs.viewing is shown; any other address goes to the phone's browser.
     */
    fun openLink(ctx: Context, url: String) {
        val id = Docs.idFromLink(url)
        if (id != null) {
            AppState.closeConversation()
            AppState.wantTab = 2
            Docs.openLink(ctx, id)
            return
        }
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            say(ctx, "No app on this phone can open that link.")
        }
    }

    /**
     * The upload's progress line, e.g. "Sending clip.mp4… 40%"; null when nothing is uploading.
     * RoomScreen shows it and disables attaching and sending while it is set.
     */
    var sending by mutableStateOf<String?>(null)
        private set

    /** The file name the progress line shows. */
    private var sendingName = ""

    /** The cached copy handed to the core; deleted once the core reports the outcome. */
    private var outgoing: File? = null

    /** An app Context for the failure toast, which arrives with no screen at hand. */
    private var app: Context? = null

    /** Waiting fetches by fid, completed by the core's "fetch" event with true for "ok". */
    private val fetching = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val fetches = AtomicInteger()

    /**
     * The core's "file" events: "progress\t40" moves the progress line on, "sent\t<name>" ends the
     * upload, "failed\t<message>" ends it and shows the message, "fetch\t<fid>\t<ok or error>"
     * ends the waiting fetch.
     */
    fun onFileEvent(detail: String) {
        val f = detail.split('\t')
        when (f[0]) {
            // Only while an upload is running, so a late event cannot bring the line back.
            "progress" -> if (sending != null) sending = "Sending $sendingName… ${f.getOrNull(1).orEmpty()}%"
            "sent", "failed" -> {
                sending = null
                outgoing?.delete()
                outgoing = null
                if (f[0] == "failed")
                    app?.let { say(it, detail.substringAfter('\t', "").ifBlank { "The file could not be sent." }) }
            }
            "fetch" -> fetching.remove(f.getOrNull(1).orEmpty())?.complete(f.getOrNull(2) == "ok")
        }
    }

    /**
     * Sends a staged attachment with its optional text. The Uri is read now, off the main thread,
     * into cacheDir/outgoing, because a picker's grant may not outlive the screen; the core then
     * stores the copy and posts its link (after the text) to target. A camera photo is dropped
     * once copied.
     */
    fun startUpload(ctx: Context, uri: Uri, target: String, text: String) {
        val cr = ctx.contentResolver
        val appCtx = ctx.applicationContext
        app = appCtx
        val type = cr.getType(uri) ?: "application/octet-stream"
        // A provider without a display name gives "file" with the type's extension, e.g. "file.jpg".
        val name = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
            ?: ("file" + (MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.let { ".$it" } ?: ""))
        sendingName = name
        sending = "Preparing $name…"
        Thread {
            val copy = File(File(ctx.cacheDir, "outgoing").apply { mkdirs() }, "chat-" + System.currentTimeMillis())
            // A null stream or any exception counts as unreadable.
            val ok = try {
                cr.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } != null
            } catch (_: Exception) {
                false
            }
            dropPhotos(ctx)
            Handler(Looper.getMainLooper()).post {
                val h = AppState.handle
                when {
                    !ok -> { sending = null; copy.delete(); say(appCtx, "That file could not be read.") }
                    h == 0L -> { sending = null; copy.delete(); say(appCtx, "Not connected.") }
                    else -> {
                        outgoing = copy
                        // One field a line, so newlines leave the name and type; the text is the
                        // last field and may keep its own.
                        Core.nativeCommand(h, 25,
                            "$target\n${copy.path}\n${name.replace('\n', ' ')}\n${type.replace("\n", "")}\n$text")
                    }
                }
            }
        }.start()
    }

    /**
     * The posted file in the cache, fetched through the core when it is not there yet; null when
     * the fetch fails, times out or there is no session. The core writes to a side file that is
     * renamed only when it reports "ok", so a cached copy is always whole: "<id>.jpg" comes from
     * "<id>.jpg.s3" once fetch s3 succeeds.
     */
    suspend fun fetch(ctx: Context, u: Upload): File? {
        val id = u.url.substringAfter("/files/").substringBefore('/')
        val ext = u.ext.filter { it.isLetterOrDigit() }.take(8)
        val f = File(File(ctx.cacheDir, "shared").apply { mkdirs() }, if (ext.isEmpty()) id else "$id.$ext")
        if (f.length() > 0) return f
        val h = AppState.handle
        if (h == 0L) return null
        val fid = "s" + fetches.incrementAndGet()
        val part = File("${f.path}.$fid")
        val done = CompletableDeferred<Boolean>()
        fetching[fid] = done
        Core.nativeCommand(h, 26, "$fid\n${u.url}\n${part.path}")
        try {
            return if (withTimeoutOrNull(FETCH_WAIT_MS) { done.await() } == true && part.renameTo(f)) f else null
        } finally {
            // Also on timeout or cancellation; after a rename there is nothing left to delete.
            fetching.remove(fid)
            part.delete()
        }
    }

    /**
     * A picture decoded small enough to show: the power-of-two sample grows until the longer side
     * is at most maxSide, then the picture is turned upright. A 4000×3000 photo at 720 decodes at
     * 1/8 to 500×375, at 2048 at 1/2 to 2000×1500. Null when the file is no picture.
     */
    fun decode(f: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        val longer = max(bounds.outWidth, bounds.outHeight)
        if (longer <= 0) return null
        var sample = 1
        // Rounded up, as decoders may round a sampled side up.
        while ((longer + sample - 1) / sample > maxSide.coerceAtLeast(1)) sample *= 2
        val bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val exif = try { ExifInterface(f.path) } catch (_: Exception) { null }
        return upright(bmp, exif)
    }

    /**
     * Turns a picture as its EXIF orientation says, since cameras store pixels as the sensor saw
     * them: ROTATE_90 turns a 400×300 bitmap into 300×400 rotated clockwise, the flips mirror it.
     * Normal, undefined or no EXIF returns the same bitmap; null only if the new bitmap cannot be
     * made.
     */
    fun upright(bmp: Bitmap, exif: ExifInterface?): Bitmap? {
        val m = Matrix()
        when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            // Mirrored across a diagonal: a quarter turn, then a mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            else -> return bmp
        }
        return try {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }

    /**
     * Opens a fetched file with the phone's app for its type. The file lives under cacheDir, which
     * the FileProvider shares, and the app gets read access to this one Uri only.
     */
    fun openFile(ctx: Context, f: File, u: Upload) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(ctx, AUTHORITY, f), mime(u.ext))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            ctx.startActivity(view)
        } catch (_: ActivityNotFoundException) {
            say(ctx, if (u.ext.isEmpty()) "No app on this phone opens this file."
                else "No app on this phone opens .${u.ext} files.")
        }
    }

    /**
     * Saves a posted file into the phone's shared storage and says where: pictures into
     * Pictures/AG-Chats, videos into Movies/AG-Chats, anything else into Download/AG-Chats. The
     * entry stays pending (hidden from other apps) until it is completely written.
     */
    fun saveAndSay(ctx: Context, u: Upload, scope: CoroutineScope) {
        scope.launch {
            val said = withContext(Dispatchers.IO) {
                val f = fetch(ctx, u) ?: return@withContext "That file could not be downloaded"
                val (collection, top) = when (u.kind) {
                    Kind.Image -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                    Kind.Video -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                    Kind.File -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS
                }
                val folder = "$top/AG-Chats"
                val cr = ctx.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, u.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime(u.ext))
                    put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val item = runCatching { cr.insert(collection, values) }.getOrNull()
                    ?: return@withContext "That file could not be saved."
                try {
                    cr.openOutputStream(item)?.use { out -> f.inputStream().use { it.copyTo(out) } }
                        ?: throw IOException("no stream")
                    cr.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    "Saved to $folder/${u.name}"
                } catch (_: Exception) {
                    runCatching { cr.delete(item, null, null) }
                    "That file could not be saved."
                }
            }
            say(ctx, said)
        }
    }

    /** Deletes the files prepared for the camera, once they are sent or no longer wanted. */
    fun dropPhotos(ctx: Context) {
        File(ctx.cacheDir, "photos").listFiles()?.forEach { it.delete() }
    }

    /**
     * A new empty file for the camera to write into, as a Uri the camera app may write; null when
     * it cannot be made.
     */
    fun newPhotoUri(ctx: Context): Uri? = try {
        val f = File(File(ctx.cacheDir, "photos").apply { mkdirs() }, "photo-${System.currentTimeMillis()}.jpg")
        f.createNewFile()
        FileProvider.getUriForFile(ctx, AUTHORITY, f)
    } catch (_: Exception) {
        null
    }

    /** The type to hand other apps for an extension; unknown ones are plain bytes. */
    private fun mime(ext: String) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"

    private fun say(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
}

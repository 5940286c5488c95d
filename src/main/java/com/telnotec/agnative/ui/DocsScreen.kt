/*
 * The Documents tab. DocumentsTab picks one of four views from Docs' state, in this order: the
 * chat picker while a document is being sent into a chat (Docs.sharing), the viewer while a
 * document is open (Docs.viewing), the folder view while a folder is open (Docs.opened), else the
 * lists: invitations, my space, folders shared with me and the folders open to everyone. Every
 * view reads Docs' Compose state and calls Docs on taps; nothing is kept here but what a view
 * needs while it is on screen (a PDF renderer, a zoom, an open menu or dialog). The viewer shows
 * a document by Docs.readerFor: PDF pages (tap one to zoom it), Office text, pictures, plain text,
 * audio and video, or a button that hands other types to another app.
 */
package com.telnotec.agnative.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.telnotec.agnative.AppState
import com.telnotec.agnative.Docs
import com.telnotec.agnative.OfficeText
import com.telnotec.agnative.ui.ComposableSingletonsDocsScreenKt as Bits
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain text shown in the viewer is cut here, so a huge log cannot stall the screen. */
private const val TEXT_LIMIT = 200 * 1024

private const val TOO_LONG = "The rest of this document is too long to show here."

/**
 * The Documents tab. The shell refreshes Docs when the tab opens; this only draws what Docs holds,
 * and the bottom bar shows only on the lists, as the other views are entered and left with back.
 */
@Composable
fun DocumentsTab(selected: Int, onTab: (Int) -> Unit) {
    val sharing = Docs.sharing
    val viewing = Docs.viewing
    val opened = Docs.opened
    when {
        sharing != null -> SharePicker(sharing)
        viewing != null -> Viewer(viewing)
        opened != null -> FolderView(opened)
        else -> Lists(selected, onTab)
    }
}

/** A folder in a list: the whole row, at least 72dp tall, opens it. */
@Composable
fun FolderRow(name: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(46.dp).background(Ag.surface, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.folder, null, Modifier.size(26.dp), Ag.sky)
        }
        Column(Modifier.weight(1f)) {
            Text(name, style = ag(20, 700), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) Text(sub, style = ag(16, 500, Ag.dim))
        }
    }
}

/** The outcome of the last documents action (Docs.note), or nothing when there is none. */
@Composable
fun Note() {
    val n = Docs.note ?: return
    Text(n, Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = ag(18, 700, Ag.mint))
}

/** Back button, title and optional second line; the system back gesture does what the button does. */
@Composable
private fun Header(title: String, sub: String?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Row(
        Modifier.fillMaxWidth().background(Ag.nav).statusBarsPadding()
            .padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(52.dp), content = Bits.backIcon)
        Column(Modifier.weight(1f)) {
            Text(title, style = ag(22, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!sub.isNullOrBlank()) Text(sub, style = ag(16, 500, Ag.dim))
        }
    }
}

/** A rounded button at least 48dp tall: filled for the main action, on the surface colour otherwise. */
@Composable
private fun Pill(label: String, primary: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 48.dp).background(if (primary) Ag.sky else Ag.surface, RoundedCornerShape(24.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = ag(18, 800, if (!enabled) Ag.dim else if (primary) Ag.onBright else Ag.text)) }
}

/** A dim line of text for the states between a tap and a result (loading, failures). */
@Composable
private fun Message(text: String) {
    Text(text, Modifier.padding(20.dp), style = ag(18, 500, Ag.dim))
}

/**
 * "Loading…" shows only until anything has arrived, so a refresh of lists already on screen does
 * not push them down. Folder keys start with "f" so they never meet the invitation ("i") or
 * shared-with-me ("s") keys in the same list.
 */
@Composable
private fun Lists(selected: Int, onTab: (Int) -> Unit) {
    val folders = Docs.folders
    val space = Docs.space
    val folderItem = remember(folders) { DocumentsTabFolderItem(folders) }
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        Row(Modifier.fillMaxWidth().background(Ag.nav).statusBarsPadding().padding(horizontal = 20.dp, vertical = 14.dp)) {
            Text("Documents", style = ag(28, 800))
        }
        LazyColumn(Modifier.weight(1f)) {
            item(content = Bits.listsNote)
            if (Docs.loading && folders.isEmpty() && space == null) item(content = Bits.loading)
            if (Docs.unavailable) item(content = Bits.unavailable)
            if (Docs.invites.isNotEmpty()) {
                item(content = Bits.invitationsTitle)
                items(Docs.invites, key = { "i${it.id}" }) { inv -> InviteRow(inv) }
            }
            if (space != null) {
                item(content = Bits.mySpaceTitle)
                item {
                    // 0 bytes reads "0 KB" rather than the empty label sizeLabel gives for it.
                    val used = Docs.sizeLabel(space.used).ifEmpty { "0 KB" }
                    FolderRow("Private (only you)",
                        if (space.allowance > 0) "$used of ${Docs.sizeLabel(space.allowance)} used" else "$used used",
                    ) { Docs.open(space.root, "Private (only you)") }
                }
                item {
                    val n = space.shareFolders.size
                    FolderRow("Shared", if (n == 1) "1 share folder" else "$n share folders") { Docs.open(space.shared, "Shared") }
                }
            }
            if (Docs.sharedIn.isNotEmpty()) {
                item(content = Bits.sharedWithMeTitle)
                items(Docs.sharedIn, key = { "s${it.folder}" }) { x ->
                    FolderRow(x.name.ifBlank { "Shared by ${x.owner}" }, "Shared by ${x.owner}", remember(x) { OpenSharedInAction(x) })
                }
            }
            if (folders.isNotEmpty()) {
                item(content = Bits.foldersTitle)
                folderItems(folders) { scope, i -> folderItem(scope, i) }
            }
        }
        BottomBar(selected, onTab)
    }
}

/** Folder rows of a lazy list (the lists' folders, the share folders), drawn by row. */
private fun LazyListScope.folderItems(folders: List<Docs.Folder>, row: @Composable (LazyItemScope, Int) -> Unit) =
    items(
        folders.size,
        key = FolderItemKey({ "f${(it as Docs.Folder).id}" }, folders),
        contentType = FolderItemContentType(FolderNullContentType, folders),
    ) { row(this, it) }

/** An invitation to someone's share folder, answered in place; Docs refreshes the lists after. */
@Composable
private fun InviteRow(inv: Docs.Invite) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("${inv.owner} shares " + if (inv.folderName.isBlank()) "a folder" else "“${inv.folderName}”", style = ag(19, 700))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Pill("Accept", onClick = remember(inv) { ApproveInviteAction(inv) })
            Pill("Decline", primary = false, onClick = remember(inv) { DeclineInviteAction(inv) })
        }
    }
}

/**
 * One folder. The space's "Shared" holder has no documents of its own: it explains itself and
 * lists the share folders. Upload is offered only where the folder allows it, and not while an
 * upload is running, since Docs follows one upload's progress at a time.
 */
@Composable
private fun FolderView(f: Docs.Opened) {
    val ctx = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) Docs.upload(ctx, f.id, uri)
    }
    val shareFolders = Docs.space?.shareFolders.orEmpty()
    val folderItem = remember(shareFolders) { FolderItemContent(shareFolders) }
    val docItem = remember(ctx, f.files) { DocItemContent(ctx, f.files) }
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        Header(f.name, if (f.holder) null else if (f.files.size == 1) "1 document" else "${f.files.size} documents") { Docs.close() }
        LazyColumn(Modifier.weight(1f).navigationBarsPadding()) {
            item(content = Bits.folderNote)
            if (f.holder) {
                item(content = Bits.sharedExplained)
                folderItems(shareFolders) { scope, i -> folderItem(scope, i) }
            } else {
                val up = Docs.uploading
                if (up != null) item { Message("Uploading… $up%") }
                if (f.canUpload) item {
                    Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                        Pill("Add a document", enabled = up == null) { pick.launch(arrayOf("*/*")) }
                    }
                }
                if (f.files.isEmpty()) item(content = Bits.noDocuments)
                items(f.files.size, key = { "d" + f.files[it].id }) { docItem(this, it) }
            }
        }
    }
}

/** Choose the chat a document is sent into, as a link; back leaves without sending. */
@Composable
private fun SharePicker(d: Docs.Doc) {
    val rows = AppState.rooms + AppState.dms
    val item = remember(rows, d) { ShareIntoChatItem(rows, d) }
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        Header("Send to a chat", d.name) { Docs.sharing = null }
        LazyColumn(Modifier.weight(1f).navigationBarsPadding()) {
            item(content = Bits.shareExplained)
            if (rows.isEmpty()) item(content = Bits.noChats)
            // A room and a private chat may share a target, hence the prefix.
            items(rows.size, key = { (if (rows[it].room) "r" else "d") + rows[it].target }) { with(item) { Content(it) } }
        }
    }
}

/**
 * The open document. While the file is fetched there is no file and no failure; the actions
 * underneath appear only where Docs allows them for where the document was opened from.
 */
@Composable
private fun Viewer(v: Docs.Viewing) {
    Column(Modifier.fillMaxSize().background(Ag.bg)) {
        Header(v.doc.name, listOf(Docs.sizeLabel(v.doc.size), v.doc.by).filter { it.isNotBlank() }.joinToString(" · ")) {
            Docs.viewing = null
        }
        Note()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val file = v.file
            when {
                v.failed != null -> Message(v.failed)
                file == null -> Message("Loading…")
                // Keyed on the file so a newly opened document starts with fresh state.
                else -> key(file) { Reader(v, file) }
            }
        }
        Actions(v)
    }
}

/** Send, delete (after asking) and move, each only where Docs allows it. */
@Composable
private fun Actions(v: Docs.Viewing) {
    val targets = Docs.moveTargets(v)
    val share = Docs.canShare(v)
    val delete = Docs.canDelete(v)
    if (!share && !delete && targets.isEmpty()) return
    var asking by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    FlowRow(
        Modifier.fillMaxWidth().background(Ag.nav).navigationBarsPadding().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (share) Pill("Send to a chat") { Docs.sharing = v.doc }
        if (delete) Pill("Delete", primary = false) { asking = true }
        if (targets.isNotEmpty()) Box {
            Pill("Move", primary = false) { moving = true }
            DropdownMenu(expanded = moving, onDismissRequest = { moving = false }) {
                targets.forEach { t ->
                    DropdownMenuItem(text = { Text(t.name, style = ag(18, 600)) }, onClick = { moving = false; Docs.move(v, t) })
                }
            }
        }
    }
    if (asking) AlertDialog(
        onDismissRequest = { asking = false },
        title = { Text("Delete ${v.doc.name}?", style = ag(21, 800)) },
        text = Bits.deleteExplained,
        confirmButton = {
            TextButton(onClick = { asking = false; Docs.delete(v) }, Modifier.heightIn(min = 48.dp), content = Bits.deleteLabel)
        },
        dismissButton = { TextButton(onClick = { asking = false }, Modifier.heightIn(min = 48.dp), content = Bits.cancelLabel) },
        containerColor = Ag.surface,
    )
}

/**
 * Reads a file on the IO dispatcher. The state holds null while reading, then the result; an
 * exception or a null from read both become a null inside it, which callers show as unreadable.
 */
@Composable
private fun <T : Any> readOnIo(read: suspend () -> T?): Result<T?>? =
    produceState<Result<T?>?>(null) { value = withContext(Dispatchers.IO) { runCatching { read() } } }.value

/** The document drawn by the reader Docs picks from its type and name. */
@Composable
private fun Reader(v: Docs.Viewing, file: File) {
    when (Docs.readerFor(v.type, v.doc.name)) {
        Docs.Reader.Pdf -> PdfPages(file)
        Docs.Reader.Office -> when (val r = readOnIo { readOfficeText(file, v) }) {
            null -> Message("Loading…")
            else -> r.getOrNull()?.let { OfficeBlocks(it) } ?: Message("This document could not be read.")
        }
        Docs.Reader.Image -> when (val r = readOnIo { Shared.decode(file, 2048) }) {
            null -> Message("Loading…")
            else -> r.getOrNull()?.let { Zoomable(it, v.doc.name) } ?: Message("This picture could not be shown.")
        }
        Docs.Reader.Text -> when (val r = readOnIo {
            // Only the first TEXT_LIMIT bytes are read; a character cut at the end shows as a mark.
            val b = ByteArray(minOf(file.length(), TEXT_LIMIT.toLong()).toInt())
            DataInputStream(file.inputStream()).use { it.readFully(b) }
            String(b) + if (file.length() > TEXT_LIMIT) "\n\n$TOO_LONG" else ""
        }) {
            null -> Message("Loading…")
            else -> r.getOrNull()?.let {
                Text(it, Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), style = ag(17))
            } ?: Message("This document could not be read.")
        }
        Docs.Reader.Media -> Player(file)
        Docs.Reader.Other -> Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            val ctx = LocalContext.current
            Text("This kind of document cannot be shown here.", style = ag(18, 500, Ag.dim))
            Pill("Open with another app") {
                Shared.openFile(ctx, file, Shared.Upload(Docs.linkFor(v.doc.id), v.doc.name,
                    v.doc.name.substringAfterLast('.', "").lowercase(), Shared.Kind.File))
            }
        }
    }
}

/**
 * Office text as read by OfficeText: headings shrink with their level (level 1 at 26, 2 at 24,
 * down to 19 from level 5 on), bullets get a dot, and a table row's cells are joined by " | ".
 */
@Composable
private fun OfficeBlocks(blocks: List<OfficeText.Block>) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(blocks) { b ->
            when (b) {
                is OfficeText.Block.Heading -> Text(b.text, style = ag((28 - 2 * b.level).coerceAtLeast(19), if (b.level <= 2) 800 else 700))
                is OfficeText.Block.Para -> Text(b.text, style = ag(18))
                is OfficeText.Block.Bullet -> Text("• " + b.text, Modifier.padding(start = 12.dp), style = ag(18))
                is OfficeText.Block.Row -> Text(b.cells.joinToString(" | "), style = ag(17, 500, Ag.dim))
                OfficeText.Block.Truncated -> Text(TOO_LONG, style = ag(17, 700, Ag.amber))
            }
        }
    }
}

/**
 * A PDF's pages, each rendered at the list's width on one worker thread (PdfRenderer opens one
 * page at a time). Leaving closes the renderer on that worker behind any render still queued.
 * A tapped page opens full screen to zoom; back closes the zoom before the viewer.
 */
@Composable
private fun PdfPages(file: File) {
    val renderer = remember {
        try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).let { fd ->
                try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); null }
            }
        } catch (_: Exception) { null }
    }
    if (renderer == null) { Message("This document could not be read."); return }
    val worker = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) { PdfPagesDisposable(worker, renderer) }
    var zoomed by remember { mutableStateOf<Bitmap?>(null) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = Bits.zoomHint)
        items(renderer.pageCount) { i ->
            val page = remember { mutableStateOf<Bitmap?>(null) }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val width = constraints.maxWidth
                LaunchedEffect(width) { renderPdfPage(worker, renderer, i, width, page) }
                val bmp = page.value
                if (bmp == null) Box(Modifier.fillMaxWidth().height(320.dp).background(Ag.surface), contentAlignment = Alignment.Center) {
                    Text("Page ${i + 1}", style = ag(17, 600, Ag.dim))
                } else Image(bmp.asImageBitmap(), "Page ${i + 1}",
                    Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height)
                        .clickable(role = Role.Image) { zoomed = bmp })
            }
        }
    }
    zoomed?.let { bmp ->
        BackHandler { zoomed = null }
        Box(Modifier.fillMaxSize().background(Ag.bg)) {
            Zoomable(bmp, "Zoomed page")
            IconButton(onClick = { zoomed = null }, modifier = Modifier.size(52.dp).align(Alignment.TopStart), content = Bits.backIcon)
        }
    }
}

/**
 * A picture that pinches to zoom (1x to 5x), pans while zoomed and zooms on a double tap, through
 * ZoomableGestureHandler; the gestures are read on the unmoved box while the picture is drawn
 * scaled and shifted, and clipped to the box.
 */
@Composable
private fun Zoomable(bmp: Bitmap, description: String) {
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val lastTap = remember { mutableStateOf(0L) }
    val handler = remember { ZoomableGestureHandler(scale, offset, size, lastTap) }
    Box(
        Modifier.fillMaxSize().clipToBounds().onSizeChanged { size.value = it }
            .pointerInput(Unit) { awaitEachGesture { with(handler) { handleGestures() } } },
    ) {
        Image(bmp.asImageBitmap(), description,
            Modifier.fillMaxSize().graphicsLayer(scaleX = scale.value, scaleY = scale.value,
                translationX = offset.value.x, translationY = offset.value.y),
            contentScale = ContentScale.Fit)
    }
}

/**
 * The furthest a picture scaled about its centre may be shifted and still cover its box: the
 * overhang on each side, size × (scale − 1) / 2 per axis. size is the state itself so the box's
 * current size is read on every gesture. Example: a 1000 × 600 box at scale 2 may shift up to 500
 * across and 300 down or up, so (800, −50) becomes (500, −50); at scale 1 every offset becomes
 * (0, 0).
 */
internal fun clamp(offset: Offset, scale: Float, size: MutableState<IntSize>): Offset {
    if (scale <= 1f) return Offset.Zero
    val k = (scale - 1f) / 2f
    val maxX = size.value.width * k
    val maxY = size.value.height * k
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Audio or video with the phone's playback controls. The screen stays on and playback stops when
 * the player leaves.
 */
@Composable
private fun Player(file: File) {
    val player = remember { mutableStateOf<VideoView?>(null) }
    var failed by remember { mutableStateOf(false) }
    val view = LocalView.current
    DisposableEffect(view) { view.keepScreenOn = true; VideoViewerKeepScreenOnEffect(view) }
    DisposableEffect(Unit) { VideoViewerStopPlaybackEffect(player) }
    if (failed) { Message("This could not be played."); return }
    AndroidView(
        factory = { c ->
            FrameLayout(c).apply {
                val vv = VideoView(c)
                addView(vv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                val controls = MediaController(c).apply { setAnchorView(vv) }
                vv.setMediaController(controls)
                vv.setVideoPath(file.path)
                vv.setOnPreparedListener { vv.start(); controls.show(3_000) }
                vv.setOnErrorListener { _, _, _ -> failed = true; true }
                player.value = vv
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

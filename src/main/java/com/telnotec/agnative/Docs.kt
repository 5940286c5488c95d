/*
 * Holds the app's document state as Compose-observable fields and reaches the server only through
 * the native core. Requests go out through req, which tags each one with a numbered id and keeps
 * its callback. The core's events come back through onEvent, which hands each reply to its
 * callback or updates upload progress. refresh, open, answer, delete, move, card and upload
 * rewrite the fields from those replies, so screens read the fields rather than return values.
 * Chat links are checked against host, and what may be shared, deleted or moved depends on the
 * space and on where a Viewing came from.
 */
package com.telnotec.agnative

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Documents: folders, a private space, folders shared with us, and document links carried in chats.
 */
object Docs {

    /** A document. */
    data class Doc(val id: String, val name: String, val size: Long, val type: String, val by: String, val at: String)

    /**
     * files is a count from the server. Share folders built for the space always carry everyone
     * false and canUpload true.
     */
    data class Folder(val id: Int, val name: String, val files: Int, val everyone: Boolean, val canUpload: Boolean)

    /**
     * folder is matched against Viewing.from by sharedWithMe.
     */
    data class SharedIn(val folder: Int, val owner: String, val name: String)

    /**
     * private is true only for the root entry that moveTargets adds.
     */
    data class MoveTarget(val id: Int, val name: String, val `private`: Boolean)

    /**
     * id goes into the accept or decline path in answer.
     */
    data class Invite(val id: Int, val owner: String, val folderName: String)

    /**
     * Replaced only when the folders request answers 200, so a failed refresh keeps the last list.
     */
    var folders by mutableStateOf<List<Folder>>(emptyList())
    /**
     * Set by refresh and open, and cleared only by the folders reply or the folder reply.
     */
    var loading by mutableStateOf(false)
    /**
     * Comes from the folders request alone, which is true for any status other than 200, including
     * the 0 that req reports with no core handle.
     */
    var unavailable by mutableStateOf(false)

    /** Your private space. Null until we have seen it, or when the server reports it is not open. */
    var space by mutableStateOf<Space?>(null)

    /** Folders shared with us, and invitations still waiting on an answer. */
    var sharedIn by mutableStateOf<List<SharedIn>>(emptyList())
    /**
     * Like sharedIn, kept unchanged when the shares request fails.
     */
    var invites by mutableStateOf<List<Invite>>(emptyList())

    /**
     * root and shared are folder ids; isOwnSpace treats root and every share folder as ours.
     */
    data class Space(val root: Int, val shared: Int, val used: Long, val allowance: Long, val shareFolders: List<Folder>)

    /**
     * The folder on screen. holder is true only for the space's shared folder, which open builds
     * locally with no files and no upload.
     */
    var opened by mutableStateOf<Opened?>(null)
    /**
     * A null file with a null failed means the fetch is still running.
     */
    var viewing by mutableStateOf<Viewing?>(null)
    /**
     * A single message line; the newest action replaces it.
     */
    var note by mutableStateOf<String?>(null)

    /** Upload progress as reported by the core, or null when nothing is uploading. */
    var uploading by mutableStateOf<Int?>(null)

    /** The document being shared into a chat, or null. */
    var sharing by mutableStateOf<Doc?>(null)

    data class Opened(val id: Int, val name: String, val canUpload: Boolean, val files: List<Doc>, val holder: Boolean)

    /** How a document is shown. */
    enum class Reader { Pdf, Text, Image, Media, Office, Other }

    /**
     * from is the folder id the document was opened from, and is null for chat links. canShare,
     * canDelete and moveTargets all read it.
     */
    data class Viewing(
        val doc: Doc,
        val file: File?,
        val type: String,
        val failed: String?,
        val viaChat: Boolean = false,
        val from: Int? = null,
    )

    /**
     * One counter feeds both "d" request ids and "f" fetch ids, so the two maps never share a key.
     */
    private var n = 0
    /**
     * Request callbacks keyed by id, removed by onEvent when the reply lands.
     */
    private val waiting = HashMap<String, (Int, String) -> Unit>()
    /**
     * Fetch callbacks taking success, status and reported content type.
     */
    private val fetching = HashMap<String, (Boolean, Int, String) -> Unit>()

    private fun req(kind: Int, args: String, cb: (Int, String) -> Unit) {
        val h = AppState.handle
        // With no core handle, the callback runs at once with status 0 and an empty body, which
        // every caller handles as a failure.
        if (h == 0L) { cb(0, ""); return }
        val rid = "d" + (++n)
        waiting[rid] = cb
        // The core receives the request id, a newline, then the arguments.
        Core.nativeCommand(h, kind, "$rid\n$args")
    }

    fun get(path: String, cb: (Int, String) -> Unit) = req(21, path, cb)
    /**
     * For example post("/x", "{}") sends "/x", a newline and "{}" as the arguments.
     */
    fun post(path: String, json: String, cb: (Int, String) -> Unit) = req(22, "$path\n$json", cb)

    /** Handles an event from the core: upload progress, a finished fetch, or a reply to a request. Each reply is removed when it lands. */
    fun onEvent(detail: String) {
        // Fields are tab-separated in the first line; the body is everything after the first
        // newline, or empty if there is none.
        val head = detail.substringBefore('\n')
        val body = detail.substringAfter('\n', "")
        val f = head.split('\t')
        // "fetch\tf3\tok\t200\ttext/plain" calls fetch f3 with true, 200 and "text/plain". Any
        // other first field counts as a reply, with field 2 as the id and field 3 as the status.
        // Unknown ids do nothing, because remove returns null.
        when (f.getOrNull(0)) {
            "fetch" -> fetching.remove(f.getOrNull(1).orEmpty())
                ?.invoke(f.getOrNull(2) == "ok", f.getOrNull(3)?.toIntOrNull() ?: 0, f.getOrNull(4).orEmpty())
            "progress" -> uploading = f.getOrNull(2)?.toIntOrNull()
            else -> waiting.remove(f.getOrNull(1).orEmpty())?.invoke(f.getOrNull(2)?.toIntOrNull() ?: 0, body)
        }
    }

    /**
     * Empty or malformed bodies, such as the one req gives with no handle, become null.
     */
    private fun obj(body: String): JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }
    /**
     * Entries that are not objects are skipped.
     */
    private fun objs(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

    /**
     * Sends three independent requests whose replies may land in any order; loading tracks only
     * the folders reply.
     */
    fun refresh() {
        loading = true
        // Any answer other than 200 marks documents as unavailable.
        get("/docs/api/folders") { st, body ->
            val j = obj(body)
            loading = false
            unavailable = st != 200
            // A missing id reads as 0, so such entries and ones with blank names are dropped.
            if (st == 200) folders = objs(j?.optJSONArray("folders"))
                .map { Folder(it.optInt("id"), it.optString("name"), it.optInt("files"), it.optBoolean("everyone"), it.optBoolean("canUpload")) }
                .filter { it.id > 0 && it.name.isNotBlank() }
        }
        get("/docs/api/space") { st, body ->
            val j = obj(body)
            val f = j?.optJSONObject("folders")
            // Any failure, a closed space, or a folders object lacking root or shared clears
            // space. That also makes isOwnSpace false everywhere.
            space = if (st == 200 && j != null && j.optBoolean("open") && f != null && f.has("root") && f.has("shared")) Space(
                f.optInt("root"), f.optInt("shared"), j.optLong("used"), j.optLong("allowance"),
                objs(j.optJSONArray("shareFolders")).map { Folder(it.optInt("id"), it.optString("name"), it.optInt("files"), false, true) }
                    .filter { it.id > 0 },
            ) else null
        }
        get("/docs/api/space/shares") { st, body ->
            val j = obj(body)
            // A failed shares request leaves sharedIn and invites as they were.
            if (st == 200 && j != null) {
                sharedIn = objs(j.optJSONArray("sharedWithMe"))
                    .filter { it.has("folder") && it.optString("owner").isNotBlank() }
                    .map { SharedIn(it.optInt("folder"), it.optString("owner"), it.optString("name")) }
                invites = objs(j.optJSONArray("invitations"))
                    .filter { it.optInt("id") > 0 && it.optString("owner").isNotBlank() }
                    .map { Invite(it.optInt("id"), it.optString("owner"), it.optString("folderName")) }
            }
        }
    }

    /**
     * Open a folder. The space's shared folder is shown as a holder without asking the server.
     */
    fun open(id: Int, name: String, keepNote: Boolean = false) {
        // The holder returns before note and loading are touched.
        if (space?.shared == id) { opened = Opened(id, name, false, emptyList(), true); return }
        if (!keepNote) note = null
        // Cleared in the callback whatever the status.
        loading = true
        get("/docs/api/folders/$id") { st, body ->
            loading = false
            val j = obj(body)
            if (st == 200 && j != null) {
                val f = j.optJSONObject("folder")
                // Outside our own space, prefer the folder's name as the server has it now.
                val shown = if (isOwnSpace(id)) name
                    else f?.optString("name")?.takeIf { it.isNotBlank() } ?: name
                // Our own folders always allow upload, whatever the server flag says. Files
                // without a 32-character id are dropped, and the text "null" that optString gives
                // for a JSON null becomes empty.
                opened = Opened(id, shown, f?.optBoolean("canUpload") == true || isOwnSpace(id),
                    objs(j.optJSONArray("files")).map { Doc(it.optString("id"), it.optString("name"),
                        it.optLong("size"), it.optString("type").takeIf { t -> t != "null" } ?: "",
                        it.optString("by").takeIf { t -> t != "null" } ?: "", it.optString("at").takeIf { t -> t != "null" } ?: "") }
                        .filter { it.id.length == 32 },
                    false)
            } else {
                // On failure, opened keeps the folder that was already shown.
                note = if (st == 403) "You do not have access to that folder." else "That folder could not be opened. Please try again."
            }
        }
    }

    /** True when this is our own root folder or one of our share folders. */
    private fun isOwnSpace(id: Int): Boolean {
        // Without a space, nothing counts as our own.
        val s = space ?: return false
        return id == s.root || s.shareFolders.any { it.id == id }
    }

    /**
     * Back to the lists, which are reloaded: an upload, delete or move in the folder changed their
     * document counts and the space used. Leaves viewing untouched.
     */
    fun close() { opened = null; note = null; refresh() }

    fun answer(inv: Invite, accept: Boolean) {
        // Accepting invite 7 posts to /docs/api/space/shares/7/accept.
        post("/docs/api/space/shares/${inv.id}/${if (accept) "accept" else "decline"}", "{}") { st, _ ->
            note = if (st != 200) "That did not save. Please try again."
                else if (accept) "You can now open \"${inv.folderName.ifBlank { "the folder" }}\", shared by ${inv.owner}."
                else "Declined."
            // Runs after success or failure, so sharedIn and invites reflect the server's answer.
            refresh()
        }
    }

    /** Picks a reader from the declared type, falling back to the file extension. */
    fun readerFor(type: String, name: String): Reader {
        // ext is empty when the name has no dot.
        val t = type.lowercase(); val ext = name.substringAfterLast('.', "").lowercase()
        // Checks run in order and the first match wins: "notes.TXT" with an empty type reaches
        // Text, while a PDF type wins even for a .txt name.
        return when {
            t == "application/pdf" || ext == "pdf" -> Reader.Pdf
            OfficeText.kindOf(type, name) != null -> Reader.Office
            t.startsWith("image/") || ext in setOf("png","jpg","jpeg","gif","webp","bmp") -> Reader.Image
            t.startsWith("text/") || ext in setOf("txt","csv","md","log") -> Reader.Text
            t.startsWith("video/") || t.startsWith("audio/") ||
                ext in setOf("mp4","m4v","webm","mov","3gp","mkv","mp3","m4a","aac","ogg","oga","opus","wav","flac")
            -> Reader.Media
            else -> Reader.Other
        }
    }

    /** Download into app storage and open the viewer. */
    fun view(ctx: android.content.Context, d: Doc, viaChat: Boolean = false) {
        note = null
        // A document opened from a chat is not tied to the folder we have open.
        val from = if (viaChat) null else opened?.id
        // The cache file is named from the document id, so later views of the same id reuse it.
        val dir = File(ctx.cacheDir, "docs").apply { mkdirs() }
        // Only letters and digits are kept, up to 8: "Report.Final.PDF" gives "pdf" and "a.tar.gz"
        // gives "gz".
        val ext = d.name.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(8)
        val f = File(dir, if (ext.isEmpty()) d.id else "${d.id}.$ext")
        // A copy already in the cache is shown without fetching again.
        if (f.length() > 0) { viewing = Viewing(d, f, d.type, null, viaChat, from); return }
        // Shown right away as loading: no file and no failure.
        viewing = Viewing(d, null, d.type, null, viaChat, from)
        val h = AppState.handle
        // Without a core handle, the viewer shows a failure instead of waiting.
        if (h == 0L) { viewing = Viewing(d, null, d.type, "Not connected.", viaChat, from); return }
        val rid = "f" + (++n)
        // A blank document type is filled from the fetch's type, minus parameters: "text/plain;
        // charset=utf-8" becomes "text/plain".
        fetching[rid] = { ok, status, type ->
            viewing = if (ok) Viewing(d, f, if (d.type.isBlank()) type.substringBefore(';').trim() else d.type, null, viaChat, from)
                else Viewing(d, null, d.type, when (status) {
                    403 -> "You do not have access to this document."
                    404 -> "This document is no longer there."
                    else -> "It could not be opened. Please try again."
                }, viaChat, from)
        }
        // The core is given the fetch id, the document id and the path to write; its finish event
        // reaches the callback above through onEvent.
        Core.nativeCommand(h, 23, "$rid\n${d.id}\n${f.path}")
    }

    // ---- Links sent in a chat -------------------------------------------------------------------------------------------------

    // A document link: the host, then a 32-character lowercase hex id.
    private val LINK = Regex("^https://([^/]+)/docs/f/([0-9a-f]{32})/?$")

    /** The id a share link points at, or null for anything that is not one of ours. */
    fun idFromLink(url: String): String? {
        // The whole string must be the link, with at most one trailing slash.
        val m = LINK.matchEntire(url) ?: return null
        // The host compare ignores case, but the id must already be lowercase hex.
        if (!m.groupValues[1].equals(host, ignoreCase = true)) return null
        return m.groupValues[2]
    }

    /** The link to offer for a document on this host. */
    fun linkFor(id: String) = "https://$host/docs/f/$id"

    /**
     * A share link inside a longer message. Ids are lowercase hex, so a link followed by more hex is not matched.
     */
    private val LINK_IN_TEXT = Regex("https://([^/\\s]+)/docs/f/([0-9a-f]{32})(?![0-9a-f])/?")

    /** A doc link inside a message, and the exact text it arrives as, or null if there is none. */
    fun findLink(text: String): Pair<String, String>? {
        // Only the first link-shaped match is used; if its host differs, the result is null.
        val m = LINK_IN_TEXT.find(text) ?: return null
        if (!m.groupValues[1].equals(host, ignoreCase = true)) return null
        // The first value is the matched text, including a trailing slash if there is one.
        return m.value to m.groupValues[2]
    }

    // ---- Share into a chat ----------------------------------------------------------------------------------------------

    /**
     * Send a document into a chat as a link.
     */
    fun shareInto(row: ChatRow, d: Doc) {
        // The core is given the chat target, a newline and the link; with no handle no command is
        // sent.
        AppState.handle.takeIf { it != 0L }?.let { Core.nativeCommand(it, 7, "${row.target}\n${linkFor(d.id)}") }
        // The wording depends on the folder currently open, not on where the document came from.
        note = if (sharingOwn()) "Sent ${d.name} to ${row.name}. The people there can open this document, not the rest of the folder."
            else "Sent ${d.name} to ${row.name}."
        // Clearing sharing ends the chat picker state.
        sharing = null
    }

    /** Whether what we have open is our own folder rather than one shared with us. */
    fun sharingOwn() = opened?.let { isOwnSpace(it.id) } ?: false

    /**
     * False when from is null, so chat-opened documents fall to the viaChat test.
     */
    private fun sharedWithMe(from: Int?) = from != null && sharedIn.any { it.folder == from }

    /** Documents opened from a chat or from a folder shared with us are not offered for sharing. */
    fun canShare(v: Viewing) = !v.viaChat && !sharedWithMe(v.from)

    /** Only the uploader may delete, and only from a folder view. */
    fun canDelete(v: Viewing) = !v.viaChat && v.from != null && !AppState.login.isBlank() &&
        v.doc.by.equals(AppState.login, ignoreCase = true)

    /** Our own folders a document may move to, other than the one it is in. */
    fun moveTargets(v: Viewing): List<MoveTarget> {
        val s = space ?: return emptyList()
        val from = v.from
        // Only documents viewed from one of our own folders can move.
        if (v.viaChat || from == null || !isOwnSpace(from)) return emptyList()
        return buildList {
            // With root 10 and share folders 11 and 12, viewing from 11 offers Private (10) and
            // folder 12.
            add(MoveTarget(s.root, "Private (only you)", true))
            s.shareFolders.forEach { add(MoveTarget(it.id, it.name, false)) }
        }.filter { it.id != from }
    }

    /** Delete a document. The server may keep it in the bin for some days, and the note says so. */
    fun delete(v: Viewing) {
        post("/docs/api/files/${v.doc.id}/delete", "{}") { st, body ->
            val binned = obj(body)?.optInt("binnedForDays") ?: 0
            // With binnedForDays of 30, the note reads "Deleted a.pdf. It stays in the bin for 30
            // days."; when it is missing, the value reads as 0 and there is no suffix.
            note = if (st == 200) "Deleted ${v.doc.name}." + (if (binned > 0) " It stays in the bin for $binned days." else "")
                else obj(body)?.optString("error")?.takeIf { it.isNotBlank() } ?: "That did not delete. Please try again."
            // The folder reloads with keepNote so this note survives the reload; a chat's card of
            // the document says it is gone.
            if (st == 200) { viewing = null; cards[v.doc.id] = Card(CardState.Gone); opened?.let { open(it.id, it.name, true) } }
        }
    }

    /** Move a document to another of our folders. */
    fun move(v: Viewing, t: MoveTarget) {
        // Moving to folder 12 posts {"folder":12}.
        post("/docs/api/files/${v.doc.id}/move", "{\"folder\":${t.id}}") { st, body ->
            note = if (st == 200) "Moved ${v.doc.name} to ${t.name}."
                else obj(body)?.optString("error")?.takeIf { it.isNotBlank() } ?: "That did not move. Please try again."
            if (st == 200) { viewing = null; opened?.let { open(it.id, it.name, true) } }
        }
    }

    /**
     * Only Ok cards carry a name, size and type; the others keep the defaults.
     */
    data class Card(val state: CardState, val name: String = "", val size: Long = 0, val type: String = "")
    enum class CardState { Loading, Ok, Locked, Gone, Failed }

    /** Resolved document details by id, so a link in a message can show the document's name rather than its id. */
    val cards = mutableStateMapOf<String, Card>()

    /**
     * Returns the cached card unless it Failed, which is retried. A Loading card is returned as
     * is, so repeated calls while waiting send no further requests.
     */
    fun card(id: String): Card {
        cards[id]?.let { if (it.state != CardState.Failed) return it }
        cards[id] = Card(CardState.Loading)
        get("/docs/api/files/$id/meta") { st, body ->
            val j = obj(body)
            cards[id] = if (st == 200 && j != null) Card(CardState.Ok,
                j.optString("name"), j.optLong("size"),
                j.optString("type").takeIf { t -> t != "null" }.orEmpty())
                else when (st) { 403 -> Card(CardState.Locked); 404 -> Card(CardState.Gone); else -> Card(CardState.Failed) }
        }
        // With no core handle the reply runs synchronously, so this already returns Failed.
        return cards[id]!!
    }

    /**
     * 1536 gives "1 KB" by integer division, 1572864 gives "1.5 MB" with the default locale's
     * decimal mark, and 0 or less gives an empty string.
     */
    fun sizeLabel(n: Long): String =
        if (n >= 1024*1024) "%.1f MB".format(n / (1024.0*1024)) else if (n >= 1024) "${n / 1024} KB" else if (n > 0) "$n B" else ""

    /** Open a document someone linked in a chat. */
    fun openLink(ctx: android.content.Context, id: String) {
        get("/docs/api/files/$id/meta") { st, body ->
            val j = obj(body)
            // Opened from a chat, so viaChat whatever the server's flag says: the document is not
            // tied to the folder that happens to be open. A failure shows a placeholder document
            // marked viaChat too, so share, delete and move stay off.
            if (st == 200 && j != null) view(ctx, Doc(j.optString("id"), j.optString("name"), j.optLong("size"),
                j.optString("type").takeIf { it != "null" } ?: "", j.optString("by").takeIf { it != "null" } ?: "",
                j.optString("at").takeIf { it != "null" } ?: ""), true)
            else viewing = Viewing(Doc(id, "Document", 0, "", "", ""), null, "",
                if (st == 403) "Only the people it was shared with can open this document."
                else "This document could not be opened.", viaChat = true)
        }
    }

    /** Copy a device file into the cache, then upload it into a folder. */
    fun upload(ctx: android.content.Context, folder: Int, uri: android.net.Uri) {
        val cr = ctx.contentResolver
        // Falls back to "document" when the provider gives no display name.
        val name = cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "document"
        val type = cr.getType(uri) ?: "application/octet-stream"
        // The copy runs off the main thread; state is written only from the main-looper post
        // below.
        Thread {
            val tmp = File(ctx.cacheDir, "outgoing").apply { mkdirs() }
            // The millisecond timestamp names the cached copy.
            val f = File(tmp, "doc-" + System.currentTimeMillis())
            // A null stream from openInputStream or any exception counts as unreadable.
            val ok = try { cr.openInputStream(uri)?.use { f.outputStream().use { out -> it.copyTo(out) } } != null } catch (_: Exception) { false }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                if (!ok) { note = "That file could not be read."; return@post }
                // Progress events from onEvent move uploading on from 0.
                uploading = 0; note = null
                // The core is given the folder, path, type and name on separate lines, so newlines
                // are stripped from the type and turned into spaces in the name.
                req(24, "$folder\n${f.path}\n${type.replace("\n","")}\n${name.replace("\n"," ")}") { st, body ->
                    val j = obj(body)
                    // Cleared on every outcome.
                    uploading = null
                    note = when (st) { 200, 201 -> "Uploaded $name."
                        403 -> "You cannot add documents to this folder."
                        // Prefers the server's own error text for a 413.
                        413 -> j?.optString("error")?.takeIf { it.isNotBlank() } ?: "There is not enough space for that file."
                        else -> "The upload did not finish. Please try again." }
                    // Reloads whichever folder is open, not necessarily the upload's target,
                    // keeping this note.
                    opened?.let { open(it.id, it.name, true) }
                }
            }
        }.start()
    }

    /**
     * Forget everything that was loaded, and an upload still running: its reply never comes once
     * the session stops, and a stale progress would keep "Add a document" off after the next sign-in.
     */
    fun forget() { folders = emptyList(); space = null; sharedIn = emptyList(); invites = emptyList(); opened = null; viewing = null; note = null; sharing = null; uploading = null; cards.clear() }

    /** The host that document links must point at. */
    @Volatile var host: String = "relay.example"
}

/*
 * Holds the app's observable UI state as a singleton and turns string events from the native core
 * into changes to that state. onCoreEvent dispatches by kind. Connection-state details update
 * online and connection, and on a fresh connection they refresh avatars and contacts and rejoin
 * the remembered rooms. "chat" events pull JSON through Core.nativeQuery in refreshList,
 * refreshOpen or refreshDirectory. UI actions go the other way as Core.nativeCommand calls: open
 * or close a conversation, join, start a private chat, send. SharedPreferences keeps the
 * joined-room set and the per-login removal stamps, and every core call is skipped while handle is
 * 0.
 */
package com.telnotec.agnative

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnotec.agnative.ui.Shared
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject

/** Observable state the UI reads and the core's events update. Plain mutable
 *  Compose state. */
object AppState {
    /**
     * Zero means there is no core session; every method here that calls Core checks it and quietly
     * does nothing while it is 0. Volatile makes a write from one thread visible to readers on
     * another.
     */
    @Volatile var handle: Long = 0L
    /**
     * While null, every persistence call does nothing, because each one goes through a safe call
     * on prefs.
     */
    @Volatile var prefs: SharedPreferences? = null

    /** Human-readable connection state for the shell's status dot. */
    var connection by mutableStateOf("Not signed in")
    /**
     * Mirrors whether the last "state" detail began with "Online"; onCoreEvent compares the old
     * and new values to find the offline-to-online edge.
     */
    var online by mutableStateOf(false)
    var signedIn by mutableStateOf(false)
    /** Set to a user-facing message when sign-in is refused. */
    var signInError by mutableStateOf<String?>(null)
    /** Our own nick — needed to tell a regular message from a ping. */
    var me by mutableStateOf("")
    /** The signed-in LOGIN name (which may differ from the nick). */
    @Volatile var login = ""

    /** The conversation list, rebuilt on each list refresh. */
    var rooms by mutableStateOf<List<ChatRow>>(emptyList())
    /**
     * Built in refreshList from the server's chats plus known partners, with blocked and removed
     * rows filtered out; rooms gets no such filtering.
     */
    var dms by mutableStateOf<List<ChatRow>>(emptyList())

    /** The open conversation. */
    var open by mutableStateOf<OpenConversation?>(null)

    /** The public directory, shown by "find a room". null = not browsing. */
    var directory by mutableStateOf<List<DirectoryRoom>?>(null)
    /** True while the "message someone" dialog is open. */
    var showPeople by mutableStateOf(false)

    /** One-shot request to switch the bottom-nav tab. */
    var wantTab by mutableStateOf<Int?>(null)

    /** Last-seen unread count per conversation, so a notification is only
     *  raised when the count actually grows. */
    private val seenUnread = HashMap<String, Int>()

    /** Rooms we've been in, persisted so they survive an app restart and are
     *  rejoined on connect. */
    private fun remembered(): Set<String> =
        prefs?.getStringSet("rooms", emptySet()) ?: emptySet()

    /**
     * Kinds not listed here, and "chat" details that match no branch, are ignored.
     */
    fun onCoreEvent(kind: String, detail: String) {
        when (kind) {
            "state" -> {
                // The old value is captured before it is overwritten, so a repeated "Online"
                // detail does not trigger the refresh or the rejoin again.
                val was = online
                online = detail.startsWith("Online")
                // Coming (back) online: re-pull the server-held identities and
                // contacts.
                if (online && !was) {
                    Avatars.refresh(force = true)
                    Contacts.refresh(force = true)
                }
                // When we (re)connect, rejoin the rooms.
                if (online && !was && handle != 0L) {
                    // #welcome is opt-OUT: join it only when the member has not
                    // said no. Checked on each connect.
                    Docs.get("/docs/api/me/welcome-join") { status, body ->
                        val declined = status == 200 &&
                            (runCatching { !JSONObject(body).optBoolean("on", true) }.getOrDefault(false))
                        // Rejoining happens inside the Docs callback. A non-200 status, a body
                        // that fails to parse, or a missing "on" field all leave declined false,
                        // so #welcome is joined in those cases.
                        for (room in remembered()) {
                            // Case-insensitive, so a stored "#welcome" is skipped as well.
                            if (declined && room.equals("#WELCOME", ignoreCase = true)) continue
                            // Signed out before the reply came: no session to join from.
                            if (handle != 0L) Core.nativeCommand(handle, 9, room)   // join
                        }
                    }
                }
                // Keep the status line short and plain.
                connection = when {
                    // Prefixes are tested in order, and any other detail is shown verbatim; for
                    // example "RetryingAt …" becomes "Reconnecting…".
                    detail.startsWith("Online") -> "Connected"
                    detail.startsWith("Connecting") -> "Connecting…"
                    detail.startsWith("RetryingAt") -> "Reconnecting…"
                    detail.startsWith("WaitingForNetwork") -> "No network"
                    // A refusal reported through "state" also signs the member out and sets the
                    // same message as "signin-failed".
                    detail.startsWith("SignInRefused") -> {
                        signedIn = false
                        signInError = "That name and password did not work."
                        "Not signed in"
                    }
                    detail.startsWith("Stopped") -> "Signed out"
                    else -> detail
                }
            }
            "signin-waiting" -> connection = "Waiting for the network to sign in"
            "signin-failed" -> {
                signedIn = false
                signInError = "That name and password did not work."
            }
            "session-expired" -> {
                // Differs from "signin-failed" only in the message shown.
                signedIn = false
                signInError = "You were signed out. Please sign in again."
            }
            "chat" -> when {
                // The suffix must equal the lowercased open target exactly, so an event for any
                // other conversation, or one arriving while nothing is open, is dropped.
                detail == "list" -> refreshList()
                detail.startsWith("conv ") &&
                    detail.removePrefix("conv ") == open?.target?.lowercase() -> refreshOpen()
                detail == "directory" -> refreshDirectory()
            }
            "file" -> Shared.onFileEvent(detail)
            "app" -> Updates.onEvent(detail)
            "docs" -> Docs.onEvent(detail)
            "contacts" -> Contacts.onEvent("contacts", detail)
            "contacts-failed" -> Contacts.onEvent("contacts-failed", detail)
            "avatar" -> Avatars.onEvent(detail)
        }
    }

    /**
     * The loop body only runs when a is non-null, so a!! is reached only with an array. A missing
     * "target" or "name" throws JSONException and aborts the whole parse.
     */
    private fun rows(a: JSONArray?, room: Boolean): List<ChatRow> = buildList {
        for (i in 0 until (a?.length() ?: 0)) {
            val o = a!!.getJSONObject(i)
            val last = o.optJSONObject("last")
            add(ChatRow(
                target = o.getString("target"),
                name = o.getString("name"),
                unread = o.optInt("unread"),
                lastFrom = last?.optString("from"),
                lastText = last?.optString("text"),
                lastTime = last?.optString("time"),
                lastMine = last?.optBoolean("mine") ?: false,
                room = room,
            ))
        }
    }

    /** Fire a notification for each conversation whose unread count grew since
     *  we last looked and whose newest message is NOT ours and not already on
     *  screen. For a room, only if that message names us. */
    private fun noticeNew(all: List<ChatRow>) {
        // The open conversation only counts as on screen while the app is visible.
        val atOpen = if (CallManager.appVisible) open?.target?.lowercase() else null
        // Each row is keyed by its lowercased target, so a change in case still maps to the same
        // stored count.
        for (r in all) {
            val key = r.target.lowercase()
            val before = seenUnread[key] ?: 0
            // The count is stored before any filter runs, so even a skipped row updates its
            // baseline. For example, before 2 and now 5 goes on to be checked, while before 5 and
            // now 1 just records 1.
            seenUnread[key] = r.unread
            if (r.unread <= before) continue                 // nothing new
            if (r.lastMine) continue                         // our own note
            if (key == atOpen) continue                      // already on screen
            // A row without a last-message text never notifies, but its count was still recorded
            // above.
            val text = r.lastText ?: continue
            val from = r.lastFrom ?: r.name
            if (r.room) {
                // Both the nick and the login are tested, since a mention may use either.
                val names = listOf(me, login).filter { it.isNotBlank() }
                if (names.isEmpty()) continue
                // The name must stand alone, bounded by a string edge or by a character other than
                // a letter, digit, underscore or hyphen, and case is ignored. With "ann", "hi
                // ann!" matches but "annie" and "jo-ann" do not.
                if (names.any { n ->
                        Regex("(?i)(^|[^A-Za-z0-9_\\-])${Regex.escape(n)}($|[^A-Za-z0-9_\\-])")
                            .containsMatchIn(text)
                    })
                    // For rooms the block check uses the sender; for private chats it uses the
                    // conversation name.
                    if (!Blocks.messagesBlocked(from))
                        Notify.message(r.target, r.name, from, text, isPing = true)
            } else if (!Blocks.messagesBlocked(r.name)) {
                Notify.message(r.target, r.name, from, text, isPing = false)
            }
        }
    }

    fun refreshList() {
        val h = handle; if (h == 0L) return
        // The reply is parsed as JSON; a malformed reply throws out of refreshList.
        val o = JSONObject(Core.nativeQuery(h, 1, null))   // conversation list
        me = o.optString("me")
        rooms = rows(o.optJSONArray("rooms"), true)
        // noticeNew sees the raw server rows for private chats, before the blocked and removed
        // filtering applied to dms below.
        noticeNew(rooms + rows(o.optJSONArray("dms"), false))

        // Remember the rooms we're in so they persist. Only when the list is
        // non-empty.
        if (rooms.isNotEmpty()) {
            // An empty list never overwrites the stored set; only forget() clears it.
            prefs?.edit()?.putStringSet("rooms", rooms.map { it.target }.toSet())?.apply()
        }

        // Private conversations we've had: feed partners into the contact
        // cache and stamp recents.
        val chats = rows(o.optJSONArray("dms"), false)
        // A lastTime that fails to parse is skipped for that row alone, thanks to runCatching.
        for (c in chats) {
            Contacts.notePartner(c.name)
            c.lastTime?.let { t ->
                runCatching { Contacts.touch(c.name, OffsetDateTime.parse(t).toInstant().toEpochMilli()) }
            }
        }
        // dms = live chats (server list) ∪ known partners not in that list,
        // newest chat first, then partners alphabetically.
        val liveKeys = chats.map { it.name.lowercase() }.toSet()
        // Partners already among the live chats are dropped by lowercased name, so each person
        // appears once.
        val extras = Contacts.partnerNames().filter { it.lowercase() !in liveKeys }
        // Placeholder rows have zero unread and no last message, so they never notify. Live chats
        // sort by lastTime compared as strings, and the placeholders follow in alphabetical order.
        val extraRows = extras.map {
            ChatRow(it, it, 0, null, null, null, false, false)
        }
        // A missing last-message time sorts as empty, so it falls to the bottom.
        // Honour "Remove from list": a conversation the member removed stays
        // out unless a NEWER message arrived (then it comes back).
        dms = (chats.sortedByDescending { it.lastTime ?: "" } +
               extraRows.sortedBy { it.name.lowercase() })
            .filter { !Blocks.messagesBlocked(it.name) && !removedFromList(it) }
    }

    // ---- Remove from list (DMs only). Timestamped so NEW activity brings
    //      the conversation back; the message is never deleted. ----
    private fun removedKey(): String = "msg_removed:" + login.lowercase()
    /**
     * The map is scoped per login, so accounts on one device keep separate removals. Stored JSON
     * that is missing or malformed reads as an empty map.
     */
    private fun removedMap(): JSONObject =
        runCatching { JSONObject(prefs?.getString(removedKey(), "{}") ?: "{}") }
            .getOrDefault(JSONObject())

    /**
     * A missing or unparsable time counts as 0, so such a row can never beat a removal stamp.
     */
    private fun rowTime(r: ChatRow): Long =
        r.lastTime?.let {
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
                .getOrNull()
        } ?: 0L

    /** Removed and not yet beaten by a newer message. */
    private fun removedFromList(r: ChatRow): Boolean {
        val map = removedMap()
        val key = r.name.lowercase()
        if (!map.has(key)) return false
        // With a stamp of 1000, a row at 1500 clears the stamp (persisted at once) and shows
        // again, while a row at 800 stays hidden. This means filtering dms can write to prefs.
        return if (rowTime(r) > map.optLong(key)) {
            map.remove(key)
            prefs?.edit()?.putString(removedKey(), map.toString())?.apply()
            false
        } else true
    }

    /** Remove a conversation from the list — nothing else. Scrollback stays.
     *  `dms` is rebuilt from the SERVER's list every refresh, so without a
     *  local stamp the conversation would creep back on the next refresh. */
    fun removeFromList(name: String) {
        val newest = dms.firstOrNull { it.name.equals(name, ignoreCase = true) }
        val map = removedMap()
        // Taking the later of now and the newest message time means a message stamped ahead of the
        // device clock cannot beat its own removal. With now at 1000 and newest at 1200, the stamp
        // is 1200, and a row at 1200 stays hidden.
        val stamp = maxOf(System.currentTimeMillis(),
            newest?.let { rowTime(it) } ?: 0L)
        map.put(name.lowercase(), stamp)
        prefs?.edit()?.putString(removedKey(), map.toString())?.apply()
        Diag.event("app", "conversation removed from list")
        // The conversation is closed first, and the refresh then rebuilds dms with the new stamp
        // applied.
        closeConversation()
        refreshList()
    }

    /** Forget the stamp when the conversation is opened again, so an active
     *  one never sits hidden behind a stale removal. */
    private fun unremove(name: String) {
        val map = removedMap()
        // Prefs are only written when a stamp actually existed.
        if (map.remove(name.lowercase()) != null)
            prefs?.edit()?.putString(removedKey(), map.toString())?.apply()
    }

    /** Re-pull the open conversation's messages. */
    fun refreshOpen() {
        // A reply without "target" leaves open untouched. A reply that has it but lacks "messages"
        // or "people" throws from getJSONArray.
        val h = handle
        val target = open?.target ?: return
        if (h == 0L) return
        val o = JSONObject(Core.nativeQuery(h, 2, target))   // one conversation
        if (!o.has("target")) return
        val msgsJson = o.getJSONArray("messages")
        val peopleJson = o.getJSONArray("people")
        // Replacing the whole object is what lets Compose readers of open recompose.
        open = OpenConversation(
            target = o.getString("target"),
            name = o.getString("name"),
            topic = o.optString("topic"),
            room = o.optBoolean("room"),
            people = (0 until peopleJson.length()).map { peopleJson.getString(it) },
            messages = (0 until msgsJson.length()).map { i ->
                val m = msgsJson.getJSONObject(i)
                // Record who this nick belongs to, so the avatar resolves.
                Avatars.learn(m.getString("from"),
                    if (m.isNull("account")) null else m.optString("account"),
                    m.optString("time"))
                ShownMessage(
                    id = if (m.isNull("id")) null else m.optString("id"),
                    time = m.optString("time"),
                    from = m.getString("from"), text = m.getString("text"),
                    mine = m.optBoolean("mine"), action = m.optBoolean("action"),
                )
            },
        )
    }

    /** Re-pull the whole directory from the core while it is shown. */
    fun refreshDirectory() {
        val h = handle; if (h == 0L) return
        // Directory events that arrive while the browser is closed are ignored.
        if (directory == null) return            // not showing — nothing to refresh
        val o = JSONObject(Core.nativeQuery(h, 3, null))   // directory
        // Without a "rooms" array, the current list is kept, such as the empty loading list.
        val arr = o.optJSONArray("rooms") ?: return
        directory = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            DirectoryRoom(
                target = r.getString("target"), name = r.getString("name"),
                people = r.optInt("people"), topic = r.optString("topic"),
                joined = r.optBoolean("joined"),
            )
        }
    }

    // ---- Find a room ----
    fun findRooms() {
        // An empty list means the browser is shown but still loading, while null means it is
        // closed; the later "directory" event fills it through refreshDirectory.
        directory = emptyList()                  // open, still loading
        if (handle != 0L) Core.nativeCommand(handle, 10, null)   // load directory
    }

    /** Join (if we aren't in it) and go straight to the room. */
    fun joinRoom(r: DirectoryRoom) {
        if (!r.joined && handle != 0L) Core.nativeCommand(handle, 9, r.target)   // join
        // The browser is closed before the room opens, so the two views never show together.
        directory = null
        // A placeholder row; openConversation then pulls the real topic, people and messages.
        openConversation(ChatRow(r.target, r.name, 0, null, null, null, false, room = true))
    }

    // ---- Message someone ----
    fun startPrivate(nick: String) {
        if (handle != 0L) Core.nativeCommand(handle, 11, nick)   // start private chat
        showPeople = false
        openConversation(ChatRow(nick, nick, 0, null, null, null, false, room = false))
    }

    fun forget() {
        // Only the room set is cleared; the removal stamps stay.
        prefs?.edit()?.remove("rooms")?.apply()
    }

    // ---- Actions ----

    fun openConversation(row: ChatRow) {
        // A DM becoming active again un-removes it (a room isn't removable).
        if (!row.room) unremove(row.name)
        // Seeing it clears its reminders.
        Notify.clearMessages(row.target)
        // open must hold the target before refreshOpen runs, because that method reads it. Until
        // the pull lands, the UI shows an empty conversation.
        open = OpenConversation(row.target, row.name, "", row.room, emptyList(), emptyList())
        if (handle != 0L) Core.nativeCommand(handle, 8, row.target)   // set open conversation
        refreshOpen()
    }

    fun closeConversation() {
        open = null
        showPeople = false
        if (handle != 0L) Core.nativeCommand(handle, 8, null)
    }

    /** Android paused: if a conversation was open, tell the core that none is
     *  open. The Kotlin selection is kept, so a quick return shows instantly. */
    fun appToBackground() {
        // open itself is left as it is, which lets appToFront restore the same conversation.
        if (open != null && handle != 0L)
            Core.nativeCommand(handle, 8, null)
    }

    /** Android resumed: reopen the conversation the member had open. */
    fun appToFront() {
        val o = open ?: return
        // Returning to an open conversation also clears its pending reminders, the same as opening
        // it.
        Notify.clearMessages(o.target)
        if (handle != 0L)
            Core.nativeCommand(handle, 8, o.target)
    }

    fun send(text: String) {
        val target = open?.target ?: return
        if (handle == 0L || text.isBlank()) return
        // The payload is the target, a newline, then the text. Blank text, no open conversation or
        // no session all drop the send silently.
        Core.nativeCommand(handle, 7, "$target\n$text")   // send message
    }
}

/*
 * Keeps per-login blocks on inbound calls and messages in Compose state, so readers of entries and
 * asking recompose on change, and persists them as a JSON array in SharedPreferences. load fills
 * entries from storage, set and isBlockedCall rewrite entries and then save writes them back, and
 * request either applies a change at once or parks an Ask until confirm. prefs and AppState.login
 * must be set before load, since both choose what is read.
 */
package com.telnotec.agnative

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

// Inbound call/message blocks.
//
// Blocks are keyed by the same canonical name as Avatars (accountFor), not by
// a line.
//
// Every extension a blocked name has been heard from is also remembered, so a
// later call from that extension is recognised as blocked.
//
// Stored per login:
//   blocks:<login> = [{key, shown, calls, messages, exts:[...]}, ...]
object Blocks {

    data class Entry(
        val key: String,            // canonical name (identity component)
        val shown: String,          // newest display name seen
        val calls: Boolean,         // block inbound calls
        val messages: Boolean,      // block inbound messages
        val exts: Set<String>,
    )

    // A pending block for this name, awaiting an optional reason.
    data class Ask(
        val name: String,
        val calls: Boolean?,
        val messages: Boolean?,
        val ext: String,
        val already: Boolean = false,
    )

    /**
     * While null, load yields an empty list and save updates only the in-memory list.
     */
    @Volatile var prefs: SharedPreferences? = null

    private val entriesState = mutableStateOf<List<Entry>>(emptyList())
    val entries: List<Entry> get() = entriesState.value

    private val askingState = mutableStateOf<Ask?>(null)
    var asking: Ask?
        get() = askingState.value
        set(value) { askingState.value = value }

    /**
     * The login is lowercased, so "Ann" and "ann" share one stored list; after a login change,
     * entries stay stale until load runs again.
     */
    private fun prefKey(): String = "blocks:" + AppState.login.lowercase()

    fun load() {
        // Unparseable stored text falls back to an empty array instead of throwing.
        val arr = try { JSONArray(prefs?.getString(prefKey(), "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing exts array gives an empty set, and repeated extensions collapse.
            val exts = o.optJSONArray("exts")?.let { a -> List(a.length()) { a.getString(it) }.toSet() } ?: emptySet()
            out += Entry(
                key = o.getString("key"),
                shown = o.optString("shown"),
                calls = o.optBoolean("calls"),
                messages = o.optBoolean("messages"),
                exts = exts,
            )
        }
        entriesState.value = out.filter { it.calls || it.messages } // empty rows are pointless
    }

    private fun save() {
        val arr = JSONArray()
        entries.filter { it.calls || it.messages }.forEach { e ->
            arr.put(JSONObject()
                .put("key", e.key).put("shown", e.shown)
                .put("calls", e.calls).put("messages", e.messages)
                .put("exts", JSONArray(e.exts.toList())))
        }
        prefs?.edit()?.putString(prefKey(), arr.toString())?.apply()
        // Pruning here too means a set that turns off both calls and messages removes the whole
        // entry, remembered extensions included.
        entriesState.value = entries.filter { it.calls || it.messages }
    }

    private fun keyOf(name: String): String = Avatars.accountFor(name)

    private fun find(name: String): Entry? {
        val k = keyOf(name)
        val b = name.lowercase()
        // A canonical-key match wins; the fallback below also finds rows whose key is the plain
        // lowercase name or whose shown name matches.
        val byKey = entries.firstOrNull { it.key == k }
        if (byKey != null) return byKey
        // Fallback: exact lowercase key, or a case-insensitive shown-name match.
        return entries.firstOrNull { it.key == b || it.shown.equals(name, true) }
    }

    // All local lookups.
    fun callsBlocked(name: String): Boolean = find(name)?.calls == true
    fun messagesBlocked(name: String): Boolean = find(name)?.messages == true

    // Apply a decision. A non-blank ext is added to the remembered extensions.
    fun set(name: String, calls: Boolean? = null, messages: Boolean? = null, ext: String = "") {
        val found = find(name)
        val key = found?.key ?: keyOf(name)
        // A name not yet stored starts with both flags false.
        val cur = found ?: Entry(key, name, false, false, emptySet())
        // Null arguments keep the current flag: set(name, messages = true) on an entry with calls
        // = true yields both true.
        val next = cur.copy(
            shown = name,
            calls = calls ?: cur.calls,
            messages = messages ?: cur.messages,
            exts = if (ext.isNotBlank()) cur.exts + ext else cur.exts,
        )
        // The old row is removed and the new one appended, so an updated entry moves to the end of
        // the list.
        entriesState.value = entries.filterNot { it.key == key } + next
        save()
        AppState.refreshList()
    }

    // A call is blocked if its extension is remembered for a call-blocked
    // entry, or if the name itself is call-blocked; in the latter case the
    // extension is remembered as well.
    fun isBlockedCall(name: String, ext: String): Boolean {
        // Extensions are checked across all call-blocked entries before any name lookup, so a
        // known extension stays blocked under any display name.
        if (entries.any { it.calls && ext.isNotEmpty() && ext in it.exts }) return true
        val e = find(name) ?: return false
        if (!e.calls) return false
        // Checking a call has a side effect: a new extension of a call-blocked name is stored at
        // once.
        if (ext.isNotEmpty() && ext !in e.exts) {
            val key = e.key
            entriesState.value = entries.filterNot { it.key == key } +
                e.copy(exts = e.exts + ext)
            save()
        }
        return true
    }

    // Adding a block asks for an optional reason first (applied on confirm);
    // anything else is applied directly.
    fun request(name: String, calls: Boolean? = null, messages: Boolean? = null, ext: String = "") {
        // Only a request that turns something on waits for a reason, e.g. calls = false applies
        // immediately while calls = true sets asking.
        if (calls != true && messages != true) {
            set(name, calls, messages, ext)
            return
        }
        asking = Ask(name, calls, messages, ext)
    }

    // Sends the trimmed reason (if any) to the server, then applies the block
    // unless it was already applied. Empty text is a silent block.
    fun confirm(ask: Ask, reason: String?) {
        val text = reason?.trim().orEmpty()
        // The reason is sent before the block is applied, and only when there is a nonzero handle.
        if (text.isNotEmpty() && AppState.handle != 0L) {
            // Command 7: "<name>\n<reason>"
            Core.nativeCommand(AppState.handle, 7, "${ask.name}\n$text")
        }
        // With already set, only the reason and the log entry happen.
        if (!ask.already) set(ask.name, ask.calls, ask.messages, ask.ext)
        // Log what was blocked and whether a reason was sent.
        val what = buildString {
            if (ask.calls == true) append("calls ")
            if (ask.messages == true) append("messages ")
        }
        // For calls = true, messages = null and a reason of "  " this logs "calls blocked, reason
        // none".
        Diag.event("block", what + "blocked, reason " + if (text.isNotEmpty()) "sent" else "none")
        asking = null
    }

    // Drops loaded entries; stored ones stay under the login's key.
    fun clearShown() { entriesState.value = emptyList() }
}

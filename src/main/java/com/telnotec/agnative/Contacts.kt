/*
 * Keeps a per-account address book of partner names, resolved contacts, hidden entries and
 * last-use times, all stored in SharedPreferences under keys suffixed with the signed-in login.
 * add and notePartner grow the partner set and call refresh, which sends the whole set to the
 * native core. The answer arrives in onEvent, which replaces the list, persists it and, when phone
 * sync is on, pushes the visible contacts to the phone on a new thread. load must run after prefs
 * is set and the login is known, because every key depends on AppState.login.
 */
package com.telnotec.agnative

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The address book. Adding a contact remembers a partner's name and asks the core for their
 * extension. Resolved contacts can also be pushed to the phone's address book.
 */
object Contacts {
    data class Contact(val name: String, val login: String, val ext: String)

    private const val TAG = "AgContacts"
    /**
     * Set only by init and handed to PhoneContacts by remove, onEvent, setPhone and signedOut, so
     * init must run before any of them or the lateinit read throws.
     */
    private lateinit var app: Context
    /**
     * Holds the name from the last add until the next onEvent, which checks whether that name came
     * back and then clears it.
     */
    private var pendingAdd: String? = null

    /**
     * While this is null, every read falls back to an empty default and every write is skipped.
     */
    @Volatile
    var prefs: SharedPreferences? = null

    /** Keeps the application context; only the first call counts. */
    fun init(ctx: Context) {
        if (!::app.isInitialized) app = ctx.applicationContext
    }

    /**
     * The address book is kept per account: every stored key is scoped by the signed-in login, so
     * another account does not see it, and switching back restores it.
     */
    private fun key(k: String) = "$k:${AppState.login.lowercase(Locale.ROOT)}"

    fun load() {
        partners = (prefs?.getStringSet(key("partners"), emptySet()) ?: emptySet()).toMutableSet()
        list = parse(prefs?.getString(key("contacts"), "[]") ?: "[]")
        removed = (prefs?.getStringSet(key("removed"), emptySet()) ?: emptySet()).toMutableSet()
        // Stored as a JSON object of key to milliseconds; a malformed string gives an empty map
        // instead of failing the whole load.
        recent = try {
            val r = JSONObject(prefs?.getString(key("recent"), "{}") ?: "{}")
            r.keys().asSequence().associateWith { r.getLong(it) }.toMutableMap()
        } catch (e: Exception) {
            mutableMapOf()
        }
        // Clearing the throttle state means the first refresh after loading an account always
        // reaches the core, even when not forced.
        asked = emptySet()
        askedAt = 0
    }

    var list by mutableStateOf(emptyList<Contact>())
        private set
    private var partners = mutableSetOf<String>()

    /** Last use time per lowercase key: an extension, a login or a name. */
    private var recent = mutableMapOf<String, Long>()

    /** Bumps on every change so Compose re-sorts. */
    var recentTick by mutableIntStateOf(0)
        private set

    fun touch(key: String, at: Long = System.currentTimeMillis()) {
        val k = key.trim().lowercase(Locale.ROOT)
        // Only a newer time is kept: touching "bob" at 100 and then at 50 leaves 100. Blank keys
        // are ignored, and each accepted touch rewrites the whole stored map.
        if (k.isEmpty() || (recent[k] ?: 0L) >= at) return
        recent[k] = at
        prefs?.edit()?.putString(key("recent"), JSONObject(recent).toString())?.apply()
        recentTick++
    }

    /**
     * Missing entries count as 0, so a contact whose ext was used at 30 and whose name was used at
     * 50 sorts as 50.
     */
    internal fun lastUsed(c: Contact): Long = listOf(recent[c.ext], recent[c.login.lowercase(Locale.ROOT)], recent[c.name.lowercase(Locale.ROOT)]).maxOf { it ?: 0L }

    /** Most recently used first, then by name. */
    fun byRecent(): List<Contact> {
        recentTick // read so Compose re-sorts when it bumps
        return list.filter { !isRemoved(it) }.sortedWith(
            compareByDescending<Contact> { lastUsed(it) }.thenBy { it.name.lowercase(Locale.ROOT) },
        )
    }
    /**
     * The partner set last sent to the core and the elapsedRealtime of that send, which refresh
     * compares to throttle repeats.
     */
    private var asked = emptySet<String>()
    private var askedAt = 0L
    /**
     * Holds lowercase logins and names; a contact is hidden when either of its values is in here.
     */
    private var removed = mutableSetOf<String>()
    var addNote: String? by mutableStateOf(null)
    var phoneOn by mutableStateOf(false)
    fun partnerNames(): Set<String> = partners

    private fun isRemoved(c: Contact) = removed.contains(c.login.lowercase(Locale.ROOT)) || removed.contains(c.name.lowercase(Locale.ROOT))

    /** The address book as it is shown: every partner the core knows, minus the ones you have told it to stop showing. */
    fun visible(): List<Contact> = list.filter { !isRemoved(it) }

    /**
     * Hides a contact here and, when phone sync is on, in the phone's address book (re-pushed
     * without it). The core is not told to forget them.
     */
    fun remove(c: Contact) {
        // The login is the stable key, or the name when there is no login. The name is always
        // added as well, so the entry stays hidden when matched by name alone.
        val stable = c.login.lowercase(Locale.ROOT).ifEmpty { c.name.lowercase(Locale.ROOT) }
        removed.add(stable)
        removed.add(c.name.lowercase(Locale.ROOT))
        prefs?.edit()?.putStringSet(key("removed"), removed.toSet())?.apply()
        // removed is not Compose state, so this bump is what makes the readers of byRecent
        // recompute.
        recentTick++
        if (phoneEnabled()) Thread { PhoneContacts.sync(app, visible()) }.start()
    }

    /** Start tracking this person: remember the name and ask the core for their number. */
    fun add(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        // Un-hides both the typed text and the login and name of any listed contact it matches, so
        // adding a hidden contact again restores it.
        removed.remove(n.lowercase(Locale.ROOT))
        list.firstOrNull { it.name.equals(n, true) || it.login.equals(n, true) }?.let {
            removed.remove(it.login.lowercase(Locale.ROOT))
            removed.remove(it.name.lowercase(Locale.ROOT))
        }
        prefs?.edit()?.putStringSet(key("removed"), removed.toSet())?.apply()
        pendingAdd = n
        addNote = null
        // A name already known, compared case-insensitively, is not stored twice, but it still
        // forces a lookup so that onEvent can set addNote.
        if (partners.any { it.equals(n, true) }) {
            recentTick++
            refresh(force = true)
            return
        }
        partners.add(n)
        prefs?.edit()?.putStringSet(key("partners"), partners.toSet())?.apply()
        recentTick++
        refresh(force = true)
    }

    /** Remember a partner name (other than your own) and ask the core for their number. */
    fun notePartner(name: String) {
        // Skips your own name and names already known. The refresh is unforced, so the ten-minute
        // throttle applies.
        if (name.isBlank() || name.equals(AppState.me, true)) return
        if (partners.any { it.equals(name, true) }) return
        partners.add(name)
        prefs?.edit()?.putStringSet(key("partners"), partners.toSet())?.apply()
        refresh()
    }

    /**
     * Ask the core to look up the current extension for every partner. Unless forced, the same
     * set is asked again only after ten minutes.
     */
    fun refresh(force: Boolean = false) {
        // Nothing is sent without a native handle or without any partners.
        if (AppState.handle == 0L || partners.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        // For example, if the same set was asked 300000 ms ago, the call is skipped. After 600000
        // ms, or once any partner is added, it is sent again. Set equality here is case-sensitive.
        if (!force && partners == asked && now - askedAt < 600_000) return
        asked = partners.toSet()
        askedAt = now
        // Partners are sent one per line.
        Core.nativeCommand(AppState.handle, 20, partners.joinToString("\n"))
    }

    private fun parse(json: String): List<Contact> = try {
        // Both a bare array and the {"contacts":[...]} form.
        val body = if (json.trim().startsWith("[")) "{\"contacts\":$json}" else json
        val arr = JSONObject(body).optJSONArray("contacts") ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // login is optional and empty when absent, while name and ext are required. One bad
            // entry sends the whole parse to the catch and yields an empty list.
            Contact(o.getString("name"), o.optString("login"), o.getString("ext"))
        }
        // Duplicates are dropped by lowercase login, or by lowercase name when there is no login.
            .distinctBy { it.login.lowercase(Locale.ROOT).ifEmpty { it.name.lowercase(Locale.ROOT) } }
    } catch (e: Exception) {
        emptyList()
    }

    fun onEvent(kind: String, detail: String) {
        // Any other kind is treated as a failed lookup and leaves the current list untouched.
        if (kind != "contacts") {
            Log.w(TAG, "contacts lookup failed")
            return
        }
        // The lookup replaces the whole list, sorted by lowercase name.
        list = parse(detail).sortedBy { it.name.lowercase(Locale.ROOT) }
        // Tell Avatars each partner's login from this lookup.
        list.forEach { if (it.login.isNotBlank()) Avatars.learn(it.name, it.login, "9999") }
        // Persist what was last resolved for this account, so load() can show it on the next sign-in.
        prefs?.edit()?.putString(key("contacts"), JSONArray().apply {
            list.forEach { put(JSONObject().put("name", it.name).put("login", it.login).put("ext", it.ext)) }
        }.toString())?.apply()
        pendingAdd?.let { added ->
            // The added name did not come back from the lookup: say when it will appear.
            if (list.none { it.name.equals(added, true) || it.login.equals(added, true) }) {
                addNote = "$added will appear here once you have exchanged a private message."
            }
        }
        pendingAdd = null
        // Only contacts that are not hidden are pushed, on a new thread.
        if (phoneEnabled()) Thread { PhoneContacts.sync(app, visible()) }.start()
    }

    /**
     * The setting is per account and off by default.
     */
    fun phoneEnabled() = prefs?.getBoolean(key("phone"), false) ?: false

    fun setPhone(on: Boolean) {
        prefs?.edit()?.putBoolean(key("phone"), on)?.apply()
        phoneOn = on
        // Turning sync off removes this app's entries from the phone instead of syncing.
        Thread { if (on) PhoneContacts.sync(app, visible()) else PhoneContacts.remove(app) }.start()
    }

    /** A different account must never inherit the last one's book, so a sign-out clears it. */
    fun signedOut() {
        // Only memory is cleared. The stored keys remain, so a later load under the same login
        // restores the book.
        list = emptyList()
        partners = mutableSetOf()
        Thread { PhoneContacts.remove(app) }.start()
    }
}

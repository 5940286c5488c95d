package com.telnotec.agnative

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

/*
 * Missed calls — so a signal that arrived only as a dismissed heads-up isn't
 * lost. Held in Compose state so the UI follows changes.
 *
 * They persist per signed-in user (a missed call from before a restart is
 * still worth seeing).
 */
object MissedCalls {
    data class Missed(val name: String, val ext: String, val video: Boolean, val at: Long,
                      val seenAt: Long /* 0 = unseen, else millis of when it first was */)

    private val listState = mutableStateOf<List<Missed>>(emptyList())
    var list: List<Missed> get() = listState.value; private set(v) { listState.value = v }

    @Volatile var prefs: SharedPreferences? = null
    private fun key() = "missed:" + AppState.login.lowercase()
    private const val KEEP_AFTER_SEEN_MS = 24 * 60 * 60 * 1000L

    fun load() {
        val arr = try {
            JSONArray(prefs?.getString(key(), "[]") ?: "[]")
        } catch (_: Exception) { JSONArray() }
        list = (0 until arr.length()).map { val o = arr.getJSONObject(it)
            Missed(o.optString("name"), o.optString("ext"), o.optBoolean("video"),
                   o.optLong("at"), o.optLong("seenAt")) }
        sweep()
    }

    private fun save() {
        val arr = JSONArray()
        for (m in list) arr.put(JSONObject().put("name", m.name).put("ext", m.ext)
            .put("video", m.video).put("at", m.at).put("seenAt", m.seenAt))
        prefs?.edit()?.putString(key(), arr.toString())?.apply()
    }

    fun add(name: String, ext: String, video: Boolean) {
        list = listOf(Missed(name, ext, video, System.currentTimeMillis(), 0L)) + list.take(19)
        save()
    }

    fun dismiss(m: Missed) { list = list - m; save() }

    /**
     * Opening Calls: mark everything currently unseen as seen (starts its
     * 24h fade) and sweep already-expired ones. At most one rewrite per call.
     */
    fun seen(ctx: Context) {
        val now = System.currentTimeMillis()
        if (list.any { it.seenAt == 0L }) {
            list = list.map { if (it.seenAt == 0L) it.copy(seenAt = now) else it }
            save()
        }
        // Mark-seen also clears the system's copies: the app is already
        // telling you about all of them, the shade shouldn't keep restating it.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (n in nm.activeNotifications)
            if (n.notification.channelId == "missed") nm.cancel(n.id)
        sweep()
    }

    /** Drop entries seen longer ago than the fade window. */
    private fun sweep() {
        val now = System.currentTimeMillis()
        val kept = list.filterNot { it.seenAt != 0L && now - it.seenAt >= KEEP_AFTER_SEEN_MS }
        if (kept.size != list.size) { list = kept; save() }
    }
}

/*
 * Stand-in for the app's native core library (JNI). The real app links a native library that keeps
 * the member's session with the servers; this object does the servers' work in memory instead, for
 * every session of the JVM at once, so a second member's session (a test's, say) can write, call
 * and share with the app's member. The shared state (members, rooms, private chats, pictures, chat
 * files, calls) is seeded from server.json on the class path and guarded by one lock. Each session
 * owns one worker thread: its commands run there and all of its events leave from there, in order.
 * Documents commands 21..24 are handed to DocsStore, the documents server's stand-in.
 *
 * Queries (nativeQuery, reply JSON; "{}" for an unknown, refused or stopped handle):
 *   1  null     {"me":nick,"rooms":[{target,name,unread,last:{from,text,time,mine}}],"dms":[…same…]}
 *               (joined rooms; my private chats, target = name = the partner's nick; no last when empty)
 *   2  target   {"target","name","topic","room","people":[nick…],
 *               "messages":[{id,time,from,account,text,mine,action}]}; {} when unknown
 *   3  null     {"rooms":[{target,name,people:int,topic,joined}]}
 *   4  null     {"login","nick","ext","host"}
 * Commands (nativeCommand):
 *   7  "target\ntext"      send ("/me " = action; to a nick opens the private chat) → each member's
 *                          sessions: "chat" "list", "chat" "conv <their target, lowercased>"
 *   8  target|null         the conversation on screen; clears my unread there → "chat" "list"
 *   9  "#room"             join → the room's members "chat" "conv <room>"; me "chat" "list", "chat" "directory"
 *   10 null                → "chat" "directory"
 *   11 nick                start a private chat → "chat" "list"
 *   16 null                → "avatar" "index\n{"avatars":{login:version}}"
 *   17 "account\nversion\nsize\npath"  square PNG to path → "avatar" "file\taccount\tversion\tsize\t<error|empty>"
 *   18 path                my new picture → "avatar" "upload\t200\t{}" | "upload\t400\t{"error":…}";
 *                          then every session "avatar" index
 *   20 partners per line   → "contacts" {"contacts":[{name,login,ext}]} (partners with a private chat
 *                          holding a message)
 *   21..24                 documents (DocsStore): "docs" "reply\trid\tstatus\n<json>", "fetch\trid\t…",
 *                          "progress\trid\tpct"
 *   25 "target\npath\nname\ntype\ntext"  → "file" "progress\t0|50|100", the message as 7 with
 *                          "https://<host>/files/<32 hex>/<name>", "file" "sent\tname" | "file" "failed\tmessage"
 *   26 "fid\nurl\npath"    → "file" "fetch\tfid\tok" | "file" "fetch\tfid\t<error>"
 *   30 "target\nvideo"     target = nick, login or ext → me "call" "calling\tid\tname\text"; callee
 *                          "call" "incoming\tid\tcallerNick\tcallerExt\tvideo", then me "call" "ringing\tid";
 *                          nobody online (or myself) → me "call" "ended\tid\tunavailable"; 45 s unanswered →
 *                          both "call" "ended\tid\tno answer"
 *   31 "id\nvideo"         answer (callee) → both "call" "connected\tid"
 *   32 "id"                decline → both "call" "ended\tid\tdeclined"
 *   33 "id"                hang up → both "call" "ended\tid\thung up" (also when a side's session stops)
 *   34 "id\nmuted\ncameraOn\nfront"  → peer "call" "media\tid\tmuted\tcameraOn"
 * Session events: "state" "Connecting", then "state" "Online" and "app" "ready\t<version>\t<apk path>" |
 * "app" "current\t<version>" (update source: the folder in system property agnative.updates holding
 * <version>.apk files), or "signin-failed" "" (session inert); nativeStop → "state" "Stopped", then nothing.
 */
package com.telnotec.agnative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The native core's Kotlin face, served in memory. */
object Core {
    /** A seeded account: login (the key, lowercase), password, shown nick and phone extension. */
    private class Member(val login: String, val password: String, val nick: String, val ext: String)

    /** One posted message; [from] is the sender's login, and an action is kept without its "/me ". */
    private class Msg(val id: String, val time: String, val from: String, val text: String, val action: Boolean)

    /**
     * A room ([key] = its lowercased "#target") or a private chat ([key] = the sorted login pair,
     * e.g. "ann|bob", [target] and [name] unused: each side sees the other's nick). [unread] counts
     * per login.
     */
    private class Conv(val key: String, val target: String, val name: String, val topic: String, val logins: MutableSet<String>) {
        val messages = mutableListOf<Msg>()
        val unread = HashMap<String, Int>()
        val room get() = key.startsWith("#")
    }

    /**
     * One nativeStart. [me] is null when the sign-in was refused (the session then does nothing).
     * [open] is the key of the conversation on screen (command 8). [done] is only touched on the
     * worker: once "Stopped" went out, queued events are dropped.
     */
    private class Session(val handle: Long, val me: Member?, val sink: (String, String) -> Unit) {
        val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "core-$handle").apply { isDaemon = true } }
        var open: String? = null
        var done = false

        /** Runs [block] on this session's worker unless the session has stopped. */
        fun post(block: () -> Unit) {
            runCatching { worker.execute { if (!done) block() } }
        }

        fun emit(kind: String, detail: String) = post { sink(kind, detail) }
    }

    /** A call between two sessions, ringing until [answered]; [timeout] ends it unanswered. */
    private class Call(val id: String, val caller: Session, val callee: Session) {
        var answered = false
        var timeout: ScheduledFuture<*>? = null
        fun peer(s: Session) = if (s === caller) callee else caller
    }

    private const val TAG = "AgCore"
    private val lock = Any()
    private val host: String
    /** By lowercase login, in seed order. */
    private val members = LinkedHashMap<String, Member>()
    /** By [Conv.key]. */
    private val convs = LinkedHashMap<String, Conv>()
    /** Live sessions by handle, oldest first; a stopped one is removed. */
    private val sessions = LinkedHashMap<Long, Session>()
    private val calls = HashMap<String, Call>()
    /** login -> (version, picture bytes). */
    private val avatars = HashMap<String, Pair<String, ByteArray>>()
    /** Chat files by their 32-hex id. */
    private val files = HashMap<String, ByteArray>()
    private var handles = 0L
    private var msgIds = 0
    private var callIds = 0
    private var versions = 0
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "core-timer").apply { isDaemon = true } }
    /** Fixed-width RFC 3339 in UTC, so times also sort as strings (the chat list relies on that). */
    private val TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")
    private val DOC_LINK = Regex("https://([^/\\s]+)/docs/f/([0-9a-f]{32})(?![0-9a-f])")
    private val FILE_LINK = Regex("^https://([^/]+)/files/([0-9a-f]{32})/")

    init {
        val seed = JSONObject(Core::class.java.getResourceAsStream("/server.json")!!.bufferedReader().use { it.readText() })
        host = seed.getString("host")
        for (m in seed.getJSONArray("members").objects())
            m.getString("login").lowercase().let { members[it] = Member(it, m.getString("password"), m.getString("nick"), m.getString("ext")) }
        val rooms = seed.getJSONArray("rooms").objects().map {
            Conv(it.getString("target").lowercase(), it.getString("target"), it.getString("name"), it.optString("topic"), it.getJSONArray("members").strings()) to it
        }
        val chats = seed.optJSONArray("chats").objects().map { o ->
            val (a, b) = o.getJSONArray("members").strings().toList()
            Conv(pair(a, b), "", "", "", mutableSetOf(a, b)) to o
        }
        for ((c, o) in rooms + chats) {
            convs[c.key] = c
            for (m in o.optJSONArray("messages").objects())
                c.messages += message(m.getString("from"), m.getString("text"), now().minusMinutes(m.optLong("ago")))
        }
    }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).mapTo(LinkedHashSet()) { getString(it).lowercase() }
    private fun now() = OffsetDateTime.now(ZoneOffset.UTC)
    private fun pair(a: String, b: String) = listOf(a, b).sorted().joinToString("|")
    private fun message(from: String, text: String, at: OffsetDateTime = now()) =
        Msg("m${++msgIds}", at.format(TIME), from, text.removePrefix("/me "), text.startsWith("/me "))

    /** The member a nick or login names (any case), or null. */
    private fun find(name: String) = name.trim().let { n -> members.values.firstOrNull { it.login.equals(n, true) || it.nick.equals(n, true) } }

    private fun sessionsOf(login: String) = sessions.values.filter { it.me?.login == login }

    /**
     * The conversation [target] names for [me]: "#…" is a room (joined or not); anything else is
     * the private chat with the member of that nick or login, made when [create] (never with myself).
     */
    private fun conv(me: Member, target: String, create: Boolean = false): Conv? {
        if (target.startsWith("#")) return convs[target.lowercase()]
        val other = find(target)?.takeIf { it !== me } ?: return null
        val key = pair(me.login, other.login)
        return convs[key] ?: if (create) Conv(key, "", "", "", mutableSetOf(me.login, other.login)).also { convs[key] = it } else null
    }

    /** The target [login] sees: the room's, or for a private chat the partner's nick. */
    private fun Conv.targetFor(login: String) = if (room) target else members.getValue(logins.first { it != login }).nick
    private fun Conv.nameFor(login: String) = if (room) name else targetFor(login)

    private fun Msg.json(login: String) = JSONObject().put("id", id).put("time", time).put("from", members.getValue(from).nick)
        .put("account", from).put("text", text).put("mine", from == login).put("action", action)

    private fun rows(me: Member, room: Boolean) = JSONArray(convs.values.filter { it.room == room && me.login in it.logins }.map { c ->
        JSONObject().put("target", c.targetFor(me.login)).put("name", c.nameFor(me.login))
            .put("unread", c.unread[me.login] ?: 0).put("last", c.messages.lastOrNull()?.json(me.login))
    })

    private fun index() = "index\n" + JSONObject().put("avatars", JSONObject(avatars.mapValues { it.value.first }))

    /** Starts a session for login/password; events arrive on the session's own worker thread. Returns the handle (never 0). */
    fun nativeStart(login: String, password: String, events: (String, String) -> Unit): Long = synchronized(lock) {
        val me = members[login.trim().lowercase()]?.takeIf { it.password == password }
        val s = Session(++handles, me, events)
        sessions[s.handle] = s
        s.emit("state", "Connecting")
        if (me == null) s.emit("signin-failed", "") else s.post { s.sink("state", "Online"); s.sink("app", update()) }
        s.handle
    }

    /** Ends the session: its calls end ("hung up"), it says "state" "Stopped" and sends nothing after that. */
    fun nativeStop(handle: Long) {
        synchronized(lock) {
            val s = sessions.remove(handle) ?: return
            calls.values.filter { it.caller === s || it.callee === s }.map { it.id }.forEach { end(it, "hung up") }
            s.post { s.sink("state", "Stopped"); s.done = true }
            s.worker.shutdown()
        }
    }

    /** Queues command [kind] on the session's worker; nothing for an unknown, refused or stopped handle. */
    fun nativeCommand(handle: Long, kind: Int, arg: String?) {
        val s = synchronized(lock) { sessions[handle] } ?: return
        val me = s.me ?: return
        s.post { runCatching { command(s, me, kind, arg) }.onFailure { Log.w(TAG, "command $kind failed: $it") } }
    }

    /** Answers query [kind] at once from the shared state (see the table at the top). */
    fun nativeQuery(handle: Long, kind: Int, arg: String?): String = synchronized(lock) {
        val me = sessions[handle]?.me ?: return "{}"
        when (kind) {
            1 -> JSONObject().put("me", me.nick).put("rooms", rows(me, true)).put("dms", rows(me, false))
            2 -> conv(me, arg.orEmpty())?.let { c ->
                JSONObject().put("target", c.targetFor(me.login)).put("name", c.nameFor(me.login)).put("topic", c.topic)
                    .put("room", c.room).put("people", JSONArray(c.logins.map { members.getValue(it).nick }))
                    .put("messages", JSONArray(c.messages.map { it.json(me.login) }))
            }
            3 -> JSONObject().put("rooms", JSONArray(convs.values.filter { it.room }.map {
                JSONObject().put("target", it.target).put("name", it.name).put("people", it.logins.size)
                    .put("topic", it.topic).put("joined", me.login in it.logins)
            }))
            4 -> JSONObject().put("login", me.login).put("nick", me.nick).put("ext", me.ext).put("host", host)
            else -> null
        }?.toString() ?: "{}"
    }

    /** One command, on [s]'s worker. Multi-line args are split with a limit so a message's own newlines stay in its text. */
    private fun command(s: Session, me: Member, kind: Int, arg: String?) {
        fun part(n: Int) = arg.orEmpty().split("\n", limit = n).let { p -> List(n) { p.getOrElse(it) { "" } } }
        when (kind) {
            7 -> part(2).let { (target, text) -> if (text.isNotBlank()) send(me, target, text) }
            8 -> {
                synchronized(lock) { s.open = arg?.let { conv(me, it) }?.also { it.unread.remove(me.login) }?.key }
                s.emit("chat", "list")
            }
            9 -> {
                synchronized(lock) {
                    val c = convs[arg.orEmpty().lowercase()]?.takeIf { it.room } ?: return@synchronized
                    if (c.logins.add(me.login)) c.logins.forEach { l -> sessionsOf(l).forEach { it.emit("chat", "conv ${c.key}") } }
                }
                s.emit("chat", "list")
                s.emit("chat", "directory")
            }
            10 -> s.emit("chat", "directory")
            11 -> {
                synchronized(lock) { conv(me, arg.orEmpty(), create = true) }
                s.emit("chat", "list")
            }
            16 -> s.emit("avatar", synchronized(lock) { index() })
            17 -> part(4).let { (account, version, size, path) -> s.emit("avatar", "file\t$account\t$version\t$size\t${avatarFile(account, version, size, path)}") }
            18 -> {
                val bytes = runCatching { File(arg.orEmpty()).readBytes() }.getOrNull()
                if (bytes == null || BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null)
                    return s.emit("avatar", "upload\t400\t" + JSONObject().put("error", "That picture could not be read."))
                synchronized(lock) {
                    avatars[me.login] = "${++versions}" to bytes
                    s.emit("avatar", "upload\t200\t{}")
                    index().let { i -> sessions.values.filter { it.me != null }.forEach { it.emit("avatar", i) } }
                }
            }
            20 -> {
                val found = synchronized(lock) {
                    arg.orEmpty().lines().mapNotNull { find(it) }.distinct()
                        .filter { it !== me && convs[pair(me.login, it.login)]?.messages?.isNotEmpty() == true }
                }
                s.emit("contacts", JSONObject().put("contacts", JSONArray(found.map {
                    JSONObject().put("name", it.nick).put("login", it.login).put("ext", it.ext)
                })).toString())
            }
            in 21..24 -> DocsStore.handle(me.login, kind, arg.orEmpty()) { k, d -> s.emit(k, d) }
            25 -> part(5).let { (target, path, name, _, text) -> chatFile(s, me, target, path, name, text) }
            26 -> part(3).let { (fid, url, path) ->
                val bytes = FILE_LINK.find(url)?.takeIf { it.groupValues[1].equals(host, true) }
                    ?.let { synchronized(lock) { files[it.groupValues[2]] } }
                val result = if (bytes == null) "That file is no longer there."
                    else runCatching { File(path).writeBytes(bytes); "ok" }.getOrElse { "That file could not be saved." }
                s.emit("file", "fetch\t$fid\t$result")
            }
            30 -> part(2).let { (target, video) -> call(s, me, target, video == "1") }
            in 31..34 -> synchronized(lock) {
                val p = part(4)
                val c = calls[p[0]]?.takeIf { s === it.caller || s === it.callee } ?: return
                when (kind) {
                    31 -> if (s === c.callee && !c.answered) {
                        c.answered = true
                        c.timeout?.cancel(false)
                        listOf(c.caller, c.callee).forEach { it.emit("call", "connected\t${c.id}") }
                    }
                    32 -> end(c.id, "declined")
                    33 -> end(c.id, "hung up")
                    else -> c.peer(s).emit("call", "media\t${c.id}\t${p[1]}\t${p[2]}")
                }
            }
        }
    }

    /**
     * Posts [text] from [me] to [target] (command 7, and 25 once its file is stored); a nick with no
     * private chat yet gets one. Unread grows for every other member unless one of their sessions
     * has it open. A document link in the text tells DocsStore who may now open it.
     * Returns false when [target] names no conversation I am in.
     */
    private fun send(me: Member, target: String, text: String): Boolean {
        val logins = synchronized(lock) {
            val c = conv(me, target, create = true)?.takeIf { me.login in it.logins } ?: return false
            c.messages += message(me.login, text)
            for (l in c.logins) {
                val open = sessionsOf(l)
                if (l != me.login && open.none { it.open == c.key }) c.unread[l] = (c.unread[l] ?: 0) + 1
                open.forEach { it.emit("chat", "list"); it.emit("chat", "conv " + c.targetFor(l).lowercase()) }
            }
            c.logins.toList()
        }
        DOC_LINK.findAll(text).filter { it.groupValues[1].equals(host, true) }.forEach { DocsStore.linkedInChat(it.groupValues[2], logins) }
        return true
    }

    /** Writes [account]'s picture, cropped square and scaled to [size] px, as PNG to [path]; the error text, or "" when written. */
    private fun avatarFile(account: String, version: String, size: String, path: String): String {
        val (v, bytes) = synchronized(lock) { avatars[account.lowercase()] } ?: return "$account has no picture."
        if (v != version) return "That picture was replaced."
        val px = size.toIntOrNull()?.takeIf { it > 0 } ?: return "That size is not valid."
        return runCatching {
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val side = minOf(b.width, b.height)
            val square = Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side)
            FileOutputStream(path).use { Bitmap.createScaledBitmap(square, px, px, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
            ""
        }.getOrElse { "That picture could not be written." }
    }

    /** Command 25: stores the file under a fresh id (progress 0 read, 50 read, 100 stored), then posts its link. */
    private fun chatFile(s: Session, me: Member, target: String, path: String, name: String, text: String) {
        s.emit("file", "progress\t0")
        val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return s.emit("file", "failed\tThat file could not be read.")
        s.emit("file", "progress\t50")
        val id = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { files[id] = bytes }
        s.emit("file", "progress\t100")
        val url = "https://$host/files/$id/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        if (send(me, target, if (text.isBlank()) url else "$text $url")) return s.emit("file", "sent\t$name")
        synchronized(lock) { files.remove(id) }
        s.emit("file", "failed\tThat conversation could not be found.")
    }

    /**
     * Command 30. The callee is found by nick, login or extension; it rings on their newest session.
     * "ringing" goes to the caller from the callee's worker right after "incoming" went out there.
     */
    private fun call(s: Session, me: Member, target: String, video: Boolean) = synchronized(lock) {
        val id = "c${++callIds}"
        val who = target.trim().let { t -> members.values.firstOrNull { m -> listOf(m.login, m.nick, m.ext).any { it.equals(t, true) } } }
        s.emit("call", "calling\t$id\t${who?.nick ?: target}\t${who?.ext.orEmpty()}")
        val peer = who?.takeIf { it !== me }?.let { sessionsOf(it.login).lastOrNull() }
            ?: return@synchronized s.emit("call", "ended\t$id\tunavailable")
        val c = Call(id, s, peer)
        calls[id] = c
        c.timeout = timer.schedule(Runnable { synchronized(lock) { if (calls[id]?.answered == false) end(id, "no answer") } }, 45, TimeUnit.SECONDS)
        peer.post {
            peer.sink("call", "incoming\t$id\t${me.nick}\t${me.ext}\t${if (video) 1 else 0}")
            s.emit("call", "ringing\t$id")
        }
    }

    /** Ends call [id] for both sides with [why]; call under the lock. */
    private fun end(id: String, why: String) {
        val c = calls.remove(id) ?: return
        c.timeout?.cancel(false)
        listOf(c.caller, c.callee).forEach { it.emit("call", "ended\t$id\t$why") }
    }

    /** The "app" detail after sign-in: the highest <version>.apk in the update folder when newer than this build. */
    private fun update(): String {
        val apks = System.getProperty("agnative.updates")?.let { File(it).listFiles() }.orEmpty()
            .mapNotNull { f -> Regex("(\\d+(?:\\.\\d+)*)\\.apk").matchEntire(f.name)?.let { it.groupValues[1] to f } }
        val best = apks.maxWithOrNull { a, b -> compareVersions(a.first, b.first) }
        return if (best != null && compareVersions(best.first, BuildConfig.VERSION_NAME) > 0) "ready\t${best.first}\t${best.second.absolutePath}"
        else "current\t${BuildConfig.VERSION_NAME}"
    }

    /** Dotted versions compared number by number, missing parts as 0: "1.10" > "1.9", "1.2" == "1.2.0". */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toLongOrNull() ?: 0 }
        val y = b.split(".").map { it.toLongOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }
}

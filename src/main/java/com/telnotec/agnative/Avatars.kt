package com.telnotec.agnative

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.telnotec.agnative.ui.Shared
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import org.json.JSONObject

/** Avatar pictures: the index of account -> picture version reported by the
 *  core, a disk cache holding two sizes per account, and the decoded
 *  bitmaps kept in memory. */
object Avatars {
    private const val TAG = "AgAvatars"

    private const val KEEP_PEOPLE_DEFAULT = 100
    private const val KEEP_DAYS_DEFAULT = 30

    private const val SMALL = 64
    private const val BIG = 256

    @Volatile var prefs: SharedPreferences? = null

    private lateinit var dir: File

    /** account -> version of its current picture, from the last index */
    @Volatile private var index: Map<String, String> = emptyMap()

    /** nick -> the account our history says it belonged to, and when */
    private val accounts = HashMap<String, Pair<String, String>>()

    /** Bumped whenever rows must reload their pictures or names. */
    private val changedState: MutableIntState = mutableIntStateOf(0)
    val changed: Int get() = changedState.intValue
    private fun bumpChanged() { changedState.intValue = changedState.intValue + 1 }

    /** A message for the Settings screen, one sentence at a time: set on an
     *  upload's outcome, and on its beginning. */
    private val uploadNoteState = mutableStateOf<String?>(null)
    var uploadNote: String?
        get() = uploadNoteState.value
        set(v) { uploadNoteState.value = v }

    /** The upload's local copy, deleted once the core reports the outcome. */
    @Volatile private var uploadFile: File? = null

    fun init(ctx: Context) {
        if (::dir.isInitialized) return
        dir = File(ctx.filesDir, "avatars").apply { mkdirs() }
    }

    private fun core(kind: Int, arg: String?) {
        if (AppState.handle != 0L) Core.nativeCommand(AppState.handle, kind, arg)
    }

    private fun encoded(account: String): String =
        URLEncoder.encode(account, "UTF-8").replace("*", "")

    private fun file(account: String, version: String, size: Int): File =
        File(dir, "${encoded(account)}_${version}_$size")

    /** File names whose modification time was already refreshed. */
    private val touched = HashSet<String>()

    /** "account/version/size" downloads asked of the core and not yet answered. */
    private val asked = HashSet<String>()

    /** "account/version/size" -> decoded picture */
    private val bitmaps = HashMap<String, Bitmap>()

    /** Asks the core for the index, at most once a minute unless forced. */
    fun refresh(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (!force && lastIndex != 0L && (now - lastIndex) < 60000) return
        lastIndex = now
        core(16, null)
    }
    private var lastIndex = 0L

    fun learn(nick: String, account: String?, time: String) {
        if (account.isNullOrBlank()) return
        val nk = nick.lowercase()
        val cur = accounts[nk]
        // newest observation wins; an equal time also replaces
        if (cur != null && cur.second > time) return
        accounts[nk] = account to time
        // a different account for the nick changes what rows show
        if (cur?.first != account) bumpChanged()
    }

    /** The account a nick answers to, lowercased; the nick itself when unknown. */
    private fun accountOf(nick: String): String {
        val nk = nick.lowercase()
        if (AppState.login.isNotBlank() && (nk == AppState.me.lowercase() || nk == AppState.login.lowercase()))
            return AppState.login.lowercase()
        return accounts[nk]?.first?.lowercase() ?: nick.lowercase()
    }

    fun accountFor(name: String): String = accountOf(name)
    private val keepPeople: Int get() = prefs?.getInt("avatar_keep_people", KEEP_PEOPLE_DEFAULT) ?: KEEP_PEOPLE_DEFAULT
    private val keepDays: Int get() = prefs?.getInt("avatar_keep_days", KEEP_DAYS_DEFAULT) ?: KEEP_DAYS_DEFAULT

    /** Our own account's pictures are exempt from the age and people limits. */
    private fun mine(acc: String) =
        AppState.login.isNotBlank() && acc == AppState.login.lowercase()

    /** The picture for a nick or account, small or big. A miss asks the core
     *  to download it once; a big miss falls back to the small one held. */
    fun bitmap(name: String, big: Boolean = false): Bitmap? {
        if (!::dir.isInitialized || name.isBlank()) return null
        val acc = accountOf(name)
        val v = index[acc] ?: return null
        val size = if (big) BIG else SMALL
        val key = "$acc/$v/$size"
        bitmaps[key]?.let { return it }
        val f = file(acc, v, size)
        if (f.length() > 0) {
            if (touched.add(f.name)) f.setLastModified(System.currentTimeMillis())
            BitmapFactory.decodeFile(f.path)?.let {
                bitmaps[key] = it
                return it
            }
            // undecodable: drop it
            f.delete()
        }
        if (asked.add(key)) core(17, "$acc\n$v\n$size\n${f.path}")
        // A BIG request falls back to the SMALL one we hold
        return if (big) bitmaps["$acc/$v/$SMALL"] else null
    }

    private fun prune() {
        val all = dir.listFiles()?.toList() ?: return
        val current = index.flatMap { (acc, v) ->
            listOf(SMALL, BIG).map { file(acc, v, it).name to acc }
        }.toMap()
        // Stale people by inactivity, parts always, our own pictures never.
        val cutoff = System.currentTimeMillis() - keepDays * 86_400_000L
        val lastSeen = LinkedHashMap<String, Long>()
        all.forEach { f ->
            val acc = current[f.name]
            if (acc == null || f.name.endsWith(".part")) {
                f.delete()
                return@forEach
            }
            if (!mine(acc)) {
                if (f.lastModified() < cutoff) {
                    f.delete()
                    return@forEach
                }
                lastSeen[acc] = maxOf(lastSeen[acc] ?: 0L, f.lastModified())
            }
        }
        // Keep only the most recently seen keepPeople accounts.
        val dropped = lastSeen.entries.sortedByDescending { it.value }.drop(keepPeople)
            .map { it.key }.toSet()
        if (dropped.isNotEmpty()) {
            dir.listFiles()?.forEach { f -> if (current[f.name] in dropped) f.delete() }
        }
        // Decoded pictures of outdated versions and dropped accounts go too.
        bitmaps.keys.removeAll { k ->
            val (acc, v) = k.split("/")
            index[acc] != v || acc in dropped
        }
    }

    /** Avatar events from the core: the index, a finished download, and an
     *  upload's outcome. */
    fun onEvent(detail: String) {
        if (detail.startsWith("index\n")) {
            val table = try {
                JSONObject(detail.removePrefix("index\n")).optJSONObject("avatars")
            } catch (e: Exception) {
                null
            } ?: return
            index = table.keys().asSequence().associate { it.lowercase() to table.getString(it) }
            prune()
            bumpChanged()
            return
        }
        if (detail.startsWith("file\t")) {
            // file <account> <version> <size> <error>
            val f = detail.split("\t")
            if (f.size >= 5) asked.remove("${f[1]}/${f[2]}/${f[3]}")
            if (f.getOrNull(4) == "") // empty = downloaded
                bumpChanged()
            else
                Log.w(TAG, "an avatar could not be downloaded")
            return
        }
        if (detail.startsWith("upload\t")) {
            // upload <status> <body>
            uploadFile?.delete(); uploadFile = null
            val p = detail.split("\t", limit = 3)
            val status = p.getOrNull(1)?.toIntOrNull() ?: 0
            val error = try {
                JSONObject(p.getOrNull(2) ?: "").optString("error")
            } catch (e: Exception) {
                ""
            }
            uploadNote = when {
                status == 200 -> "Your new picture is live for everyone."
                error.isNotBlank() -> error
                else -> "The picture could not be uploaded (HTTP $status)."
            }
            refresh(true)
        }
    }

    /** Turns the picked picture upright, crops it square, scales it to at most
     *  512 pixels, saves it as JPEG and hands it to the core for upload. */
    fun upload(ctx: Context, picked: Uri) {
        uploadNote = "Uploading…"
        Thread {
            val out = File(ctx.cacheDir, "avatar-upload.jpg")
            try {
                // orientation from EXIF: a portrait shot keeps portrait pixels
                val exif = try {
                    ctx.contentResolver.openInputStream(picked)?.use { ExifInterface(it) }
                } catch (e: Exception) {
                    null
                }
                val raw = ctx.contentResolver.openInputStream(picked)?.use { BitmapFactory.decodeStream(it) }
                    ?: return@Thread run { uploadNote = "That picture could not be read." }
                val oriented = Shared.upright(raw, exif)
                    ?: return@Thread run { uploadNote = "That picture could not be read." }
                val side = minOf(oriented.width, oriented.height)
                val cropped = Bitmap.createBitmap(oriented, (oriented.width - side) / 2, (oriented.height - side) / 2, side, side)
                val scaled = Bitmap.createScaledBitmap(cropped, minOf(side, 512), minOf(side, 512), true)
                FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                uploadFile = out
                core(18, out.path)
            } catch (e: Exception) {
                Log.w(TAG, "upload: $e")
                uploadNote = "That picture could not be read."
            }
        }.start()
    }

    fun forget() {
        index = emptyMap()
        accounts.clear()
        bitmaps.clear(); asked.clear(); touched.clear()
        lastIndex = 0L
        uploadNote = null
        if (::dir.isInitialized) dir.listFiles()?.forEach { it.delete() }
        bumpChanged()
    }
}

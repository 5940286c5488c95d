/*
 * Stands in for the device and the person holding it, for the start (bash start SCRIPT); not a
 * test (surefire leaves StartDriver* out of `mvn test`). It launches MainActivity under Robolectric
 * and plays the script, one action a line ('#' and blank lines skipped), printing "> action", in
 * brackets what the phone did meanwhile, then the texts on screen, one a line (also into
 * target/start.out). Between actions it does the phone's part that Robolectric only records.
 * Actions: tap TEXT | hold TEXT | type FIELD TEXT | back | shot NAME | restart | home | launch |
 * wait SECONDS | as MEMBER PASSWORD (say TARGET TEXT | call TARGET [video] | answer [video] |
 * hangup | decline) | notices | tapnotice TEXT | tapaction NOTICE ACTION | pick [PATH] |
 * camera ok|cancel | permit | deny | viewcontact NAME | contacts | update VERSION |
 * installer ok|pending|fail [MESSAGE] | replaced. tap, hold and type first scroll what they act
 * on into view. Others print "? unknown command"; a failing action prints "! error" and the
 * script goes on.
 */
package com.telnotec.agnative.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract.Data
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.telnotec.agnative.AppState
import com.telnotec.agnative.ChatService
import com.telnotec.agnative.Core
import com.telnotec.agnative.Docs
import com.telnotec.agnative.MainActivity
import com.telnotec.agnative.PhoneContacts
import com.telnotec.agnative.UpdatedReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A screen of 1080 x 2340 px at 480 dpi, so shots look like a phone's. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class StartDriver {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val out = PrintStream(FileOutputStream(File("target/start.out").apply { parentFile?.mkdirs() }), true)
    private var scriptDir = File(".")

    /** An activity on the screen stack: the top one is resumed, those below it stopped. */
    private class Shown(val c: ActivityController<out Activity>) {
        var resumed = true
        var stopped = false
        val a: Activity get() = c.get()
    }
    private val stack = mutableListOf<Shown>()
    /** After `home` the activities stay stopped until `launch` or an activity start. */
    private var away = false
    private val services = mutableListOf<ServiceController<out Service>>()
    private var startId = 0
    /** Pickers and the camera the app opened, waiting for `pick` / `camera`: who asked, and the intent. */
    private val waiting = mutableListOf<Pair<Activity, Intent>>()
    private val asked = HashSet<Any>()
    private val answered = HashSet<Any>()
    /** Notices by "tag/id": what they say, and the order they were first seen in. */
    private val seen = HashMap<String, Pair<String, Int>>()
    private var order = 0
    private var toasts = 0

    /** Another member's session: the core's thread writes, the driver reads. */
    private class Member {
        var handle = 0L
        @Volatile var state = ""
        @Volatile var call = ""
        val heard = ConcurrentLinkedQueue<String>()
    }
    private val members = HashMap<String, Member>()

    @Test
    fun play() {
        val script = System.getProperty("agnative.script").orEmpty()
        val lines = if (script.isBlank()) emptyList() else File(script).also { scriptDir = it.absoluteFile.parentFile }.readLines()
        // Frames follow the clock, as vsync paces them on the phone; unpaused, Robolectric runs a
        // frame per frame request at once, and a popup asking for every frame never lets time pass.
        ShadowChoreographer.setPaused(true)
        step("start") { start(launcher()) }
        for (line in lines.map { it.trim() }) if (line.isNotEmpty() && !line.startsWith("#")) step(line) { act(line) }
        members.values.forEach { Core.nativeStop(it.handle) }
    }

    private fun say(s: String) { println(s); out.println(s) }

    private fun step(line: String, action: () -> Unit) {
        say("> $line")
        for (part in listOf(action, ::settle)) {
            try { part() } catch (e: Throwable) { say("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.first()}") }
        }
        screen().forEach(::say)
    }

    private fun act(line: String) {
        val w = line.split(Regex("\\s+"))
        val rest = w.drop(1).joinToString(" ")
        when (w[0]) {
            "tap" -> press(reach(find(rest)), 0)
            "hold" -> press(reach(find(rest)), 800)
            "type" -> type(w.drop(1))
            "back" -> top().let { if (it is ComponentActivity) it.onBackPressedDispatcher.onBackPressed() else it.finish() }
            "shot" -> shot(rest)
            "restart" -> restart()
            "home" -> { away = true; stack.forEach(::stop) }
            "launch" -> if (stack.isEmpty()) start(launcher()) else { away = false; resume(stack.last()) }
            "wait" -> repeat((rest.toDouble().coerceIn(0.0, 60.0) * 10).toInt()) { tick(100) }
            "as" -> member(w)
            "notices" -> notices().map { describe(it.notification) }.ifEmpty { listOf("(no notices)") }.forEach(::say)
            "tapnotice" -> tapNotice(rest)
            "tapaction" -> tapAction(w.drop(1))
            "pick" -> pick(rest)
            "camera" -> camera(w.getOrNull(1) == "ok")
            "permit", "deny" -> permission(w[0] == "permit")
            "viewcontact" -> viewContact(rest)
            "contacts" -> contacts()
            "update" -> File(System.getProperty("agnative.updates") ?: error("agnative.updates is not set"), "$rest.apk")
                .apply { parentFile?.mkdirs(); writeBytes("PK\u0003\u0004 $rest".toByteArray()) }.let { say("(the update server now holds ${it.name})") }
            "installer" -> installer(w.getOrNull(1) ?: "", w.drop(2).joinToString(" "))
            "replaced" -> UpdatedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            else -> say("? unknown command")
        }
    }

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    private fun top(): Activity = stack.lastOrNull()?.a ?: error("no app on screen")

    /** Runs until the screen has not changed for 300 ms (at most 5 s): the core answers from its own threads. */
    private fun settle() {
        val end = System.currentTimeMillis() + 5000
        var last = ""
        var quiet = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            tick(50)
            val now = screen().joinToString("\n") + stack.size
            if (now != last) { last = now; quiet = System.currentTimeMillis() } else if (System.currentTimeMillis() - quiet >= 300) return
        }
    }

    /** Real time passes for the core's threads; the main looper's clock, and with it the frames, follows. */
    private fun tick(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        phone()
    }

    /** What the phone does with what the app asked of it since the last look. */
    private fun phone() {
        shadowOf(Looper.getMainLooper()).idle()
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val cls = ours(i.component)?.takeIf { Service::class.java.isAssignableFrom(it) } ?: continue
            val running = services.firstOrNull { it.get().javaClass == cls }
            if (running != null) running.get().onStartCommand(i, 0, ++startId)
            else services += Robolectric.buildService(cls.asSubclass(Service::class.java), i).create().startCommand(0, ++startId)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.filter { it.get().javaClass.name == i.component?.className }.forEach { it.destroy(); services.remove(it) }
        }
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { it.destroy(); services.remove(it) }
        while (true) start(sa.nextStartedActivity ?: break)
        stack.filter { it.a.isFinishing }.forEach { close(it); stack.remove(it) }
        if (!away) stack.lastOrNull()?.let(::resume)
        // The phone draws every frame, and Compose lays out as it draws; Robolectric draws nothing.
        composeViews().forEach { (it as RootForTest).measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
        for (n in notices()) {
            val said = describe(n.notification)
            val key = "${n.tag}/${n.id}"
            if (seen[key]?.first != said) { seen[key] = said to ++order; say("(notice: $said)") }
        }
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); say("(toast: ${ShadowToast.getTextOfLatestToast()})") }
        stack.lastOrNull()?.let { shadowOf(it.a).lastRequestedPermission }?.takeIf { asked.add(it) }
            ?.let { say("(the phone asks: allow ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}? permit / deny)") }
        members.forEach { (name, m) -> while (true) say("($name's phone: ${m.heard.poll() ?: break})") }
    }

    /** The class of one of this app's components, or null for another app's. */
    private fun ours(cn: ComponentName?): Class<*>? =
        cn?.takeIf { it.packageName == app.packageName }?.let { runCatching { Class.forName(it.className) }.getOrNull() }

    /**
     * An activity start as the phone handles it: the app's own activities by launch mode (singleTask:
     * the running one comes back on top with the intent, those above it close; singleTop: the same
     * when it is on top); pickers and the camera wait for `pick` / `camera`; the rest is other apps'.
     */
    private fun start(i: Intent) {
        val cn = i.component ?: app.packageManager.resolveActivity(i, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        val cls = ours(cn)?.takeIf { Activity::class.java.isAssignableFrom(it) }
        if (cn == null || cls == null) {
            when (i.action) {
                PackageManager.ACTION_REQUEST_PERMISSIONS -> {} // said as "(the phone asks …)"
                in PICKERS -> { waiting += top() to i; say("(the phone shows ${if (i.action == MediaStore.ACTION_IMAGE_CAPTURE) "the camera" else "a picker"}: ${i.action})") }
                else -> say("(the phone opens: ${listOfNotNull(i.action, i.data, i.type).joinToString(" ")})")
            }
            return
        }
        away = false
        val mode = app.packageManager.getActivityInfo(cn, 0).launchMode
        val same = stack.lastOrNull { it.a.javaClass == cls && !it.a.isFinishing }
        if (same != null && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && same === stack.last())) {
            while (stack.last() !== same) close(stack.removeAt(stack.lastIndex))
            pause(same)
            same.c.newIntent(i)
            resume(same)
            return
        }
        // As on the phone, the one below pauses, the new one comes up, then the one below stops.
        val below = stack.lastOrNull()?.also(::pause)
        stack += Shown(Robolectric.buildActivity(cls.asSubclass(Activity::class.java), i).setup())
        below?.let(::stop)
    }

    private fun pause(s: Shown) { if (s.resumed) { s.c.pause(); s.resumed = false } }

    private fun stop(s: Shown) { pause(s); if (!s.stopped) { s.c.stop(); s.stopped = true } }

    private fun resume(s: Shown) {
        if (s.stopped) { s.c.restart(); s.stopped = false }
        if (!s.resumed) { s.c.resume(); s.resumed = true }
    }

    private fun close(s: Shown) {
        pause(s)
        if (!s.stopped) s.c.stop()
        s.c.destroy()
    }

    /**
     * As after the process was killed: the activities and ChatService go, and so does what the app
     * held only in memory (the session's state; preferences and files stay); the launcher then
     * starts MainActivity again.
     */
    private fun restart() {
        stack.reversed().forEach(::close)
        stack.clear()
        services.forEach { it.destroy() }
        services.clear()
        ChatService.running = false
        if (AppState.handle != 0L) Core.nativeStop(AppState.handle)
        waiting.clear()
        shadowOf(Looper.getMainLooper()).idle()
        AppState.apply {
            handle = 0L; login = ""; signedIn = false; online = false; signInError = null; open = null
            directory = null; showPeople = false; rooms = emptyList(); dms = emptyList(); connection = "Not signed in"
        }
        Docs.forget()
        start(launcher())
    }

    /** The Compose views in the top activity's windows: its own window first, then its dialogs and menus. */
    private fun composeViews(): List<View> {
        val a = stack.lastOrNull()?.a ?: return emptyList()
        fun within(v: View): List<View> =
            if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { within(g.getChildAt(it)) } }.orEmpty()
        fun activityOf(c: Context?): Activity? = c as? Activity ?: (c as? ContextWrapper)?.let { activityOf(it.baseContext) }
        return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList().flatMap(::within)
            .filter { it.isAttachedToWindow && activityOf(it.context) === a }
            .sortedBy { if (it.rootView === a.window.decorView) 0 else 1 }
    }

    private fun roots() = composeViews().map { (it as RootForTest).semanticsOwner.unmergedRootSemanticsNode }

    private fun flat(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::flat)

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Texts one a line; a switch or tick box shows as [x] / [ ]; a text that can't be used now ends "[disabled]". */
    private fun screen(): List<String> {
        if (stack.isEmpty() || away) return listOf("(the app is not on screen)")
        val lines = ArrayList<String>()
        fun walk(n: SemanticsNode, off: Boolean) {
            val disabled = off || SemanticsProperties.Disabled in n.config
            n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { lines += if (it == ToggleableState.On) "[x]" else "[ ]" }
            texts(n).filter { it.isNotBlank() }.forEach { lines += if (disabled) "$it  [disabled]" else it }
            n.children.forEach { walk(it, disabled) }
        }
        roots().forEach { walk(it, false) }
        return lines
    }

    /** The node showing exactly TEXT, else one whose text holds it, else one described so; dialogs and menus first. */
    private fun find(text: String): SemanticsNode {
        val all = roots().reversed().flatMap(::flat)
        val said = { n: SemanticsNode, exact: Boolean ->
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { if (exact) it == text else it.contains(text) }
        }
        return all.firstOrNull { text in texts(it) } ?: all.firstOrNull { texts(it).any { t -> t.contains(text) } }
            ?: all.firstOrNull { said(it, true) } ?: all.firstOrNull { said(it, false) } ?: error("nothing on screen shows \"$text\"")
    }

    /**
     * Brings the node into view as a finger would: its nearest scrollable ancestor scrolls by as
     * much as the node lies above or below it. Returns the node as it then lies; fails ("! …")
     * when it still is not on screen.
     */
    private fun reach(n: SemanticsNode): SemanticsNode {
        val owner = (n.root as? RootForTest)?.semanticsOwner ?: error("that is not on screen")
        val now = { flat(owner.unmergedRootSemanticsNode).firstOrNull { it.id == n.id } ?: error("that went off the screen") }
        generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { p ->
            val (v, top) = p.boundsInWindow to n.positionInWindow.y
            val dy = if (top < v.top) top - v.top else maxOf(0f, minOf(top + n.size.height - v.bottom, top - v.top))
            if (dy == 0f) return@let
            p.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
            // The scroll animates, frame by frame, from the next frame on: wait until it rests.
            var (at, still) = Offset.Unspecified to 0
            while (still < 3) { tick(100); still = if (now().positionInWindow == at) still + 1 else 0; at = now().positionInWindow }
        }
        return now().also { check(it.boundsInWindow.width > 0f && it.boundsInWindow.height > 0f) { "\"${texts(it).firstOrNull() ?: "that"}\" is not on screen" } }
    }

    /** A finger on the middle of the node, lifted after holdMs (a long press takes 400 ms), sent to the node's window. */
    private fun press(n: SemanticsNode, holdMs: Long) {
        val window = ((n.root as? View) ?: error("that is not on screen")).rootView
        val b = n.boundsInWindow
        val (x, y) = (b.left + b.right) / 2 to (b.top + b.bottom) / 2
        val down = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        repeat((holdMs / 50).toInt()) { tick(50) }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * FIELD is the longest start of the words that names a field: a text field holding or labelled
     * FIELD, else the first text field after a text FIELD (the label above it); failing that, the
     * same with texts that hold FIELD. So "type Chat name ann" puts "ann" into the field under
     * "Chat name", and "type Add a message hi" the field showing "Add a message (optional)".
     */
    private fun type(words: List<String>) {
        val all = roots().flatMap(::flat)
        val editable = { n: SemanticsNode -> SemanticsActions.SetText in n.config }
        for (exact in listOf(true, false)) for (k in words.size downTo 1) {
            val field = words.take(k).joinToString(" ")
            val shows = { n: SemanticsNode -> texts(n).any { if (exact) it == field else it.contains(field) } }
            val hit = all.firstOrNull { editable(it) && flat(it).any(shows) }
                ?: all.indexOfFirst { !editable(it) && shows(it) }.takeIf { it >= 0 }?.let { i -> all.drop(i).firstOrNull(editable) }
                ?: continue
            reach(hit).config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
            hit.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(words.drop(k).joinToString(" ")))
            return
        }
        error("no text field under \"${words.joinToString(" ")}\"")
    }

    /** The top window as a PNG under target/shots/, with its dialogs (dimmed behind, centred) and menus over it. */
    private fun shot(name: String) {
        val decor = top().window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        composeViews().map { it.rootView }.distinct().filter { it !== decor }.forEach { v ->
            val lp = v.layoutParams as? WindowManager.LayoutParams ?: return@forEach
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            if (lp.x != 0 || lp.y != 0) canvas.translate(lp.x.toFloat(), lp.y.toFloat())
            else canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        val f = File("target/shots/$name.png").absoluteFile.apply { parentFile?.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("(shot: ${f.path})")
    }

    /** `as MEMBER PASSWORD …`: that member's own session, started once, acting through the core. */
    private fun member(w: List<String>) {
        require(w.size >= 4) { "as MEMBER PASSWORD say|call|answer|hangup|decline …" }
        val name = w[1]
        val m = members.getOrPut(name) {
            Member().also { m ->
                m.handle = Core.nativeStart(name, w[2]) { kind, detail ->
                    if (kind == "state" || kind == "signin-failed") m.state = kind + detail
                    if (kind == "call") {
                        val p = detail.split('\t')
                        if (p[0] == "incoming" || p[0] == "calling") m.call = p.getOrElse(1) { "" }
                        m.heard += "call ${p.joinToString(" ")}"
                    }
                }
            }
        }
        var waited = 0
        while (waited++ < 150 && !m.state.startsWith("stateOnline") && !m.state.startsWith("signin-failed")) Thread.sleep(20)
        if (!m.state.startsWith("stateOnline")) { members.remove(name); Core.nativeStop(m.handle); error("$name could not sign in") }
        val arg = w.drop(4)
        val video = if ("video" in arg) 1 else 0
        val call = { m.call.ifEmpty { error("$name has no call") } }
        when (w[3]) {
            "say" -> Core.nativeCommand(m.handle, 7, "${arg.first()}\n${arg.drop(1).joinToString(" ")}")
            "call" -> Core.nativeCommand(m.handle, 30, "${arg.first()}\n$video")
            "answer" -> Core.nativeCommand(m.handle, 31, "${call()}\n$video")
            "decline" -> Core.nativeCommand(m.handle, 32, call())
            "hangup" -> Core.nativeCommand(m.handle, 33, call())
            else -> error("$name cannot ${w[3]}")
        }
    }

    private fun nm() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notices() = nm().activeNotifications
        .sortedBy { seen["${it.tag}/${it.id}"]?.second ?: Int.MAX_VALUE }

    private fun describe(n: Notification): String =
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}" +
            n.actions.orEmpty().joinToString("") { "  [${it.title}]" }

    private fun newest(text: String) = notices().lastOrNull {
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { k -> it.notification.extras.getCharSequence(k)?.contains(text) == true }
    }

    /** A tap sends the notice's content intent; an auto-cancel notice goes away, as on the phone. */
    private fun tapNotice(text: String) {
        val sbn = newest(text) ?: error("no notice shows \"$text\"")
        (sbn.notification.contentIntent ?: error("that notice does nothing when tapped")).send()
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm().cancel(sbn.tag, sbn.id)
    }

    /** NOTICE and ACTION may both hold spaces: the first split naming a notice with that button wins. */
    private fun tapAction(words: List<String>) {
        for (k in 1 until words.size) {
            val action = words.drop(k).joinToString(" ")
            newest(words.take(k).joinToString(" "))?.notification?.actions?.firstOrNull { it.title.toString() == action }
                ?.let { it.actionIntent.send(); return }
        }
        error("no notice has that button")
    }

    private fun answer(actions: Set<String?>): Pair<Activity, Intent> =
        (waiting.lastOrNull { it.second.action in actions } ?: error("nothing of that kind is open")).also { waiting.remove(it) }

    /**
     * The person picks PATH (relative to the project, else to the script) in the open picker: the
     * app gets a content Uri of a copy in its cache (all the FileProvider shares). No PATH: closed
     * without a choice.
     */
    private fun pick(path: String) {
        val (a, i) = answer(PICKERS - MediaStore.ACTION_IMAGE_CAPTURE)
        if (path.isEmpty()) return shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null)
        val src = File(path).takeIf { it.exists() } ?: File(scriptDir, path).takeIf { it.exists() } ?: error("no file $path")
        val copy = File(app.cacheDir, "picked/${src.name}").apply { parentFile?.mkdirs() }
        src.copyTo(copy, true)
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", copy)
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** ok: a 640 x 480 JPEG goes into the Uri the app handed the camera (EXTRA_OUTPUT). */
    private fun camera(ok: Boolean) {
        val (a, i) = answer(setOf(MediaStore.ACTION_IMAGE_CAPTURE))
        if (ok) {
            val uri = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) ?: error("the app gave the camera nowhere to write")
            val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            Canvas(photo).apply { drawColor(Color.rgb(40, 90, 140)); drawCircle(320f, 240f, 150f, Paint().apply { color = Color.rgb(240, 200, 60) }) }
            (app.contentResolver.openOutputStream(uri) ?: error("cannot write $uri")).use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(a).receiveResult(i, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The answer goes the way Android's own dialog sends it back, so the activity takes the next question too. */
    private fun permission(allow: Boolean) {
        val (a, req) = stack.reversed().firstNotNullOfOrNull { s ->
            shadowOf(s.a).lastRequestedPermission?.takeIf { it !in answered }?.let { s.a to it }
        } ?: error("the phone is not asking anything")
        answered += req
        val perms = req.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result }))
    }

    /** "Call" on NAME's row in the contacts app: a view of that data row, of the app's type. */
    private fun viewContact(name: String) {
        val mime = PhoneContacts.mime(app)
        val id = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data._ID), "${Data.MIMETYPE} = ? AND ${Data.DATA2} = ?", arrayOf(mime, name), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: error("the contacts app has no $name of this app")
        start(Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, id), mime).setClass(app, MainActivity::class.java))
    }

    private fun contacts() {
        app.contentResolver.query(Data.CONTENT_URI, arrayOf("display_name", Data.DATA2, Data.DATA1), "${Data.MIMETYPE} = ?", arrayOf(PhoneContacts.mime(app)), null)
            ?.use { c -> buildList { while (c.moveToNext()) add("${c.getString(0) ?: c.getString(1)} — ${c.getString(2)}") } }
            .orEmpty().ifEmpty { listOf("(no contacts of this app)") }.forEach(::say)
    }

    /**
     * The installer's answer to the newest session, sent to the status IntentSender it was committed
     * with (GUIDE.md): success; pending user action, carrying the installer's confirm screen; or
     * failure with the installer's message.
     */
    @Suppress("UNCHECKED_CAST")
    private fun installer(answer: String, message: String) {
        val field = { c: Class<*>, name: String, of: Any -> c.getDeclaredField(name).apply { isAccessible = true }.get(of) }
        val sessions = field(ShadowPackageInstaller::class.java, "sessions", Shadow.extract(app.packageManager.packageInstaller)) as Map<Int, PackageInstaller.Session>
        val session = sessions.maxByOrNull { it.key }?.value ?: error("no install is waiting")
        val sender = field(ShadowPackageInstaller.ShadowSession::class.java, "statusReceiver", Shadow.extract(session)) as IntentSender?
            ?: error("the app has not committed its install")
        val status = mapOf("ok" to PackageInstaller.STATUS_SUCCESS, "pending" to PackageInstaller.STATUS_PENDING_USER_ACTION, "fail" to PackageInstaller.STATUS_FAILURE)
        val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status[answer] ?: error("installer ok|pending|fail"))
        if (answer == "pending") fill.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        if (answer == "fail") fill.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message.ifEmpty { "INSTALL_FAILED_INVALID_APK: the package could not be read" })
        sender.sendIntent(app, 0, fill, null, null)
    }

    private companion object {
        val PICKERS = setOf<String?>(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE)
    }
}

package com.telnotec.agnative

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the job tests: the app runs from MainActivity with the core stand-in, and settle() does
 * the phone's part that Robolectric only records (starting the services the app asks for, running
 * the main thread while the core's threads answer). Other members act through their own core
 * sessions. The screen is made tall enough for the sign-in button (a wider one hangs dialogs).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /** Other members' sessions, and every event each one got. */
    val heard = HashMap<Long, MutableList<String>>()

    /** Runs the main thread, starts requested services, and waits until ~300 ms pass quietly. */
    fun settle() {
        var quiet = 0
        while (quiet < 6) {
            rule.waitForIdle()
            val started = shadowOf(app).nextStartedService
            if (started != null) Robolectric.buildService(ChatService::class.java, started).create().startCommand(0, 1)
            Thread.sleep(50)
            quiet = if (started == null && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
        rule.waitForIdle()
    }

    /** The first node showing exactly this text, else the first whose text holds it. */
    fun node(text: String): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring = !rule.onAllNodesWithText(text).fetchSemanticsNodes().any()).onFirst()
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun tap(text: String) { node(text).performClick(); settle() }
    /** The n-th text field on screen, in screen order. */
    fun type(n: Int, text: String) { rule.onAllNodes(hasSetTextAction())[n].performTextReplacement(text); settle() }

    fun signIn(login: String = "ann", password: String = "$login-secret", remember: Boolean = false) {
        type(0, login); type(1, password)
        if (remember) tap("Remember password on this phone")
        tap("Sign in")
    }

    /** Another member's session (passwords are "<login>-secret" in stubs/core/server.json). */
    fun member(login: String): Long {
        val events = mutableListOf<String>()
        val h = Core.nativeStart(login, "$login-secret") { kind, detail -> synchronized(events) { events += "$kind $detail" } }
        heard[h] = events
        return h
    }

    fun says(member: Long, target: String, text: String) { Core.nativeCommand(member, 7, "$target\n$text"); settle() }

    fun notices() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

    /** A tap on the notice holding this text: its extras reach MainActivity in a copy of its intent (ActivityScenario hangs on another). */
    fun tapNotice(text: String) {
        val n = notices().first { text in "${it.notification.extras.getCharSequence("android.title")} ${it.notification.extras.getCharSequence("android.text")}" }
        val i = Intent(rule.activity.intent).putExtras(shadowOf(n.notification.contentIntent).savedIntent)
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, i) }
        settle()
    }

    @After fun signOut() {
        heard.keys.forEach(Core::nativeStop)
        rule.runOnUiThread { ChatService.signOut(app) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/*
 * Exercises the chat flows from MainActivity: remembering the password across a simulated restart,
 * the chat list, reading and sending, room search, blocks and message notices. What the screen
 * shows is checked against the core itself through nativeQuery, kind 1 for the chat list and kind
 * 2 with a target for its messages. The nanosecond stamp u is appended to every text, so matches
 * ignore older messages on the shared stub server.
 */
package com.telnotec.agnative

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import com.telnotec.agnative.ui.shortTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat jobs (remember password, list, conversation, rooms, blocks, notices) from MainActivity. */
class ChatJobsTest : AppTest() {
    private val u = System.nanoTime().toString()
    private fun tapIcon(d: String) { rule.onNodeWithContentDescription(d).performClick(); settle() }
    /**
     * The current text of every editable field, in screen order.
     */
    private fun fields() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }
    private fun noticeTexts() = notices().map { "${it.notification.extras.getCharSequence("android.text")}" }
    /**
     * Text of the newest message the session holds for target.
     */
    private fun lastText(h: Long, target: String) =
        JSONObject(Core.nativeQuery(h, 2, target)).getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("text") }

    /** The process dies (activity, service and core session with it) and the app is launched again. */
    private fun restart() {
        // AppState and ChatService.running stay set while the test process lives, so they are
        // reset by hand to stand for a fresh process before the activity is recreated.
        Core.nativeStop(AppState.handle); ChatService.running = false
        AppState.handle = 0L; AppState.signedIn = false; AppState.online = false
        AppState.rooms = emptyList(); AppState.dms = emptyList(); AppState.connection = "Not signed in"
        rule.activityRule.scenario.recreate(); settle()
    }

    @Test fun untickedRestartAsksWithTheNameFilledAndATickedOneOpensTheChatList() {
        signIn("ann")
        restart()
        assertTrue(shows("Sign in with your chat name and password"))
        // Unticked: the login is filled in and the password field is empty.
        assertEquals(listOf("ann", ""), fields())
        signIn("ann", remember = true)
        restart()
        assertFalse(shows("Sign in with your chat name and password"))
        // Ticked: the app signs in by itself and opens the chat list.
        assertTrue(shows("Connected") && shows("Welcome"))
    }

    @Test fun chatListShowsEachRowsLastMessageSenderTimeAndUnreadAsTheCoreHasThem() {
        signIn()
        val bob = member("bob")
        says(bob, "#welcome", "room $u"); says(bob, "Ann", "dm $u")
        val list = JSONObject(Core.nativeQuery(AppState.handle, 1, null))
        for ((kind, preview) in listOf("rooms" to "Bob: room $u", "dms" to "dm $u")) {
            val a = list.getJSONArray(kind)
            // The core's row whose last message carries this test's stamp.
            val row = (0 until a.length()).map(a::getJSONObject).first { u in it.getJSONObject("last").getString("text") }
            // The screen row found by its preview must also show the row's name, unread count and
            // time, as shortTime formats the core's time.
            node(preview).assert(hasText(row.getString("name"))).assert(hasText(row.getInt("unread").toString()))
                .assert(hasText(shortTime(row.getJSONObject("last").getString("time"))))
        }
    }

    @Test fun openReadAndSendThenARemovedDirectChatStaysHiddenUntilANewerMessage() {
        signIn()
        val bob = member("bob")
        says(bob, "#welcome", "room $u")
        tap("Bob: room $u")
        assertTrue(shows("people here") && shows("room $u"))
        tapIcon("Back to chats")
        says(bob, "Ann", "ask $u")
        tap("ask $u")
        assertTrue(shows("Private messages") && shows("ask $u"))
        type(0, "answer $u"); tapIcon("Send")
        assertEquals("answer $u", lastText(bob, "Ann"))
        // Offline, the keyboard's Send keeps the draft, as the button does.
        AppState.online = false
        type(0, "later $u"); rule.onNode(hasSetTextAction()).performImeAction(); settle()
        assertEquals(listOf("later $u"), fields())
        assertEquals("answer $u", lastText(bob, "Ann"))
        AppState.online = true
        tapIcon("Back to chats")
        tap("You: answer $u"); tap("⋮"); tap("Remove from list")
        assertTrue(shows("Find rooms"))
        // Removing the direct chat hides it from the list.
        assertFalse(shows("answer $u"))
        says(bob, "Ann", "again $u")
        // A newer message brings it back.
        assertTrue(shows("again $u"))
    }

    @Test fun findAndJoinARoomThenMessageSomeoneFromItsPeople() {
        signIn("dev")
        tap("Find rooms"); tap("Design")
        assertTrue(shows("Design") && shows("people here"))
        tapIcon("People in this room")
        assertTrue(shows("People in Design") && shows("Devon (you)"))
        tap("Cara")
        assertTrue(shows("Cara") && shows("Private messages"))
        tapIcon("Back to chats")
        // After a chat is opened from the room's people list, both the room and the new direct
        // chat are in the list.
        assertTrue(shows("Design"))
        rule.onNodeWithText("Cara").assertExists()
    }

    @Test fun blockFromTheDirectChatMenuAsksForAReasonHidesMessagesAndUnblocks() {
        signIn()
        val bob = member("bob")
        says(bob, "Ann", "pest $u"); tap("pest $u")
        tap("⋮"); tap("Block calls from Bob"); tap("Block")
        // Blocking calls sends nothing to the other member.
        assertEquals("pest $u", lastText(bob, "Ann"))
        tap("⋮"); tap("Block messages from Bob")
        type(1, "too loud $u"); tap("Block")
        // Blocking messages sends the typed reason to them as a private message.
        assertEquals("too loud $u", lastText(bob, "Ann"))
        says(bob, "Ann", "still $u")
        assertTrue(shows("Their messages are hidden."))
        assertFalse(shows("pest $u") || shows("still $u"))
        tap("Unblock messages")
        // Unblocking shows the hidden messages again, including one that arrived during the block.
        assertTrue(shows("pest $u") && shows("still $u"))
        tap("⋮"); tap("Unblock calls from Bob")
        assertFalse(Blocks.callsBlocked("Bob"))
    }

    @Test fun othersDirectAndNamingMessagesPostNoticesThatOpenTheChatButNotOwnOrOnScreenOnes() {
        signIn()
        // A second session of the signed-in user's own login, so messages can come from
        // themselves.
        val bob = member("bob"); val me = member("ann")
        says(bob, "Ann", "dm $u"); says(bob, "#welcome", "hi Ann, room $u"); says(me, "#welcome", "Ann self $u")
        assertTrue("dm $u" in noticeTexts() && "Bob: hi Ann, room $u" in noticeTexts())
        // The user's own message naming them posts no notice.
        assertFalse(noticeTexts().any { "self $u" in it })
        tapNotice("room $u")
        assertTrue(shows("people here") && shows("hi Ann, room $u"))
        tapNotice("dm $u")
        assertTrue(shows("Private messages") && shows("dm $u"))
        // Opening the chat from a notice withdraws that notice.
        assertFalse(noticeTexts().any { "dm $u" in it })
        says(bob, "Ann", "seen $u")
        assertTrue(shows("seen $u"))
        // A message arriving while its chat is on screen posts no notice.
        assertFalse(noticeTexts().any { "seen $u" in it })
    }
}

/*
 * Runs the calling flows through MainActivity and CallActivity while another member's core session
 * dials, answers and hangs up with numbered core commands. ev takes the call events that session
 * collected in heard one at a time, so every expected event must be awaited, and events nobody
 * waits for stay in the list. The phone's part is done by hand: CallActivity is built from the
 * intent the app started, and permission prompts are answered by granting and then calling
 * onRequestPermissionsResult.
 */
package com.telnotec.agnative

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The calls jobs from MainActivity, Bob calling and answering through his own session. */
class CallsTest : AppTest() {
    /** Takes (waits up to 5 s for) the member's next call event starting with what; its fields. */
    private fun ev(m: Long, what: String): List<String> {
        val until = System.currentTimeMillis() + 5000
        while (true) {
            // Removing the match under the list's lock keeps a later ev from taking the same event
            // again.
            val e = heard[m]!!.let { l -> synchronized(l) { l.firstOrNull { it.startsWith("call $what") }?.also(l::remove) } }
            // Fields are separated by tabs after "call ", so index 0 is the kind and [1] the first
            // field.
            if (e != null) return e.removePrefix("call ").split('\t')
            // Fails after 5 s and otherwise polls every 20 ms.
            check(System.currentTimeMillis() < until) { "no $what" }
            Thread.sleep(20)
        }
    }

    private fun ring(b: Long, video: Int = 0): String {
        // Command 30 calls Ann; the second line is the video flag.
        Core.nativeCommand(b, 30, "Ann\n$video")
        // The call id comes from the caller's own "calling" event.
        return ev(b, "calling")[1].also { settle() }
    }

    /**
     * Calls and then ends with command 33 before anyone answers, which the app keeps as a missed
     * call.
     */
    private fun missed(b: Long) { Core.nativeCommand(b, 33, ring(b)); settle() }

    /** Opens the call screen the app asked for, as the phone would. */
    private fun callScreen(): Activity {
        // The last CallActivity intent among those started; earlier ones are drained and dropped,
        // and it fails if there is none.
        val i = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == CallActivity::class.java.name }
        return Robolectric.buildActivity(CallActivity::class.java, i).setup().get().also { settle() }
    }

    private fun permit(a: Activity) {
        val r = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*r.requestedPermissions)
        // Grants everything the activity last asked for and reports each one as granted with
        // zeros.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
        settle()
    }

    @Test fun callsTabListsMissedCallsAndTheBookAddsRemovesAndHoldOpensAChat() {
        signIn(); val b = member("bob"); missed(b)
        tap("Calls")
        // Opening the Calls tab marks every missed call seen and withdraws the missed-call notice.
        assertTrue(shows("Missed call, ") && MissedCalls.list.all { it.seenAt > 0 })
        assertTrue(notices().none { it.notification.channelId == "missed" })
        tap("Call back")
        // Call back dials the other member, whose incoming event carries the caller's name in
        // field 2.
        assertEquals("Ann", ev(b, "incoming")[2])
        CallManager.hangup(); settle()
        tap("Dismiss")
        assertFalse(shows("Missed calls"))
        tap("Remove")
        assertFalse(shows("Number 202"))
        type(0, "bob"); tap("Add")
        assertTrue(shows("Number 202"))
        type(0, "Zoe"); tap("Add")
        // A person with no private messages exchanged yet is not added, and the screen says why.
        assertTrue(shows("Zoe will appear here once you have exchanged a private message."))
        says(member("cara"), "Ann", "Cara here"); type(0, "Cara"); tap("Add")
        assertTrue(shows("Number 203"))
        // A long press on a contact opens the direct chat.
        node("Bob").performTouchInput { longClick() }; settle()
        assertTrue(shows("Lunch at noon?"))
    }

    @Test fun outgoingCallRingsConnectsWithARunningTimeChangesMediaAndHangsUpForBoth() {
        signIn(); val b = member("bob")
        tap("Calls"); tap("Number 202")
        val screen = callScreen()
        assertTrue(shows("Ringing…"))
        val id = ev(b, "incoming")[1]
        // Command 31 answers the call by id, with video flag 0.
        Core.nativeCommand(b, 31, "$id\n0"); settle()
        assertTrue(shows("00:00"))
        // Both the real clock and the Compose test clock move a second, so the timer leaves 00:00.
        Thread.sleep(1000); rule.mainClock.advanceTimeBy(1000)
        assertTrue(!shows("00:00") && shows("00:0"))
        tap("Mute"); tap("Speaker"); tap("Camera"); permit(screen); tap("Flip")
        val u = CallManager.ui!!
        assertTrue(u.muted && u.speaker && u.cameraOn && !u.frontCamera && shows("Back camera"))
        // The mute, speaker and camera changes reach the other side as a media event for this
        // call.
        ev(b, "media\t$id\t1\t1")
        tap("Hang up")
        assertNull(CallManager.ui)
        ev(b, "ended\t$id\thung up")
    }

    @Test fun incomingCallRingsAnswersWithVideoAfterTheCameraDeclinesAndIsMissedUnanswered() {
        signIn(); val b = member("bob")
        var id = ring(b, 1)
        val screen = callScreen()
        assertTrue(shows("Incoming video call") && shows("Decline") && notices().any { it.notification.channelId == "calls" })
        tap("Answer with video")
        // Answering with video waits for the camera permission, so the phase is still Incoming
        // until permit.
        assertEquals(CallPhase.Incoming, CallManager.ui!!.phase)
        permit(screen)
        ev(b, "connected\t$id")
        assertTrue(shows("Camera on"))
        Core.nativeCommand(b, 33, id); settle()
        assertTrue(shows("Call ended: hung up"))
        // The ended screen stays up until 2 s of main-looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(CallManager.ui)
        id = ring(b); callScreen()
        tap("Decline")
        ev(b, "ended\t$id\tdeclined")
        assertNull(CallManager.ui)
        missed(b)
        assertEquals("202", MissedCalls.list.first().ext)
        // Tapping the missed-call notice opens the Calls tab with its missed list.
        tapNotice("Missed call")
        assertTrue(shows("Missed calls") && shows("Add a person"))
    }

    @Test fun aBlockedMembersCallIsRefusedWithoutRinging() {
        signIn(); val b = member("bob")
        tap("Bob"); tap("⋮"); tap("Block calls from Bob"); tap("Block")
        val id = ring(b)
        // A blocked member's call is declined at once: no call screen, no missed call and no
        // ringing notice.
        ev(b, "ended\t$id\tdeclined")
        assertNull(CallManager.ui)
        assertTrue(MissedCalls.list.isEmpty() && notices().none { it.notification.channelId == "calls" })
        // Clears the call block again.
        Blocks.set("Bob", calls = false)
    }

    @Test fun callBackOnAMissedCallNoticeDialsButAnotherAppsCallbackDoesNot() {
        signIn(); val b = member("bob"); missed(b)
        val back = notices().first { it.notification.channelId == "missed" }.notification.actions.first { it.title == "Call back" }
        // The Call back action's extras copied onto MainActivity's own intent, as the notice would
        // deliver them.
        val own = Intent(rule.activity.intent).putExtras(shadowOf(back.actionIntent).savedIntent)
        fun deliver(i: Intent) { rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, i) }; settle() }
        // Another app can start MainActivity with "callback" too, but not with the notice's key.
        deliver(Intent(own).apply { removeExtra("callbackKey") })
        // Without callbackKey no outgoing call is started.
        assertFalse(CallManager.ui?.outgoing == true)
        deliver(own)
        assertEquals("Ann", ev(b, "incoming")[2])
        assertEquals("Bob", CallManager.ui!!.name)
        CallManager.hangup()
    }

    @Test fun signingOutEndsARingingCallAndClearsTheLoginsNotices() {
        signIn(); val b = member("bob")
        missed(b); says(b, "Ann", "Still there?")
        ring(b)
        val kinds = setOf("calls", "missed", "messages")
        // Call, missed-call and message notices are all up before sign-out.
        assertEquals(kinds, notices().map { it.notification.channelId }.filter { it in kinds }.toSet())
        rule.runOnUiThread { ChatService.signOut(app) }
        // Sign-out ends the ringing call and withdraws every notice of these kinds.
        assertNull(CallManager.ui)
        assertTrue(notices().none { it.notification.channelId in kinds })
    }
}

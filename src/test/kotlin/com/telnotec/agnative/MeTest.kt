/*
 * Drives MainActivity's Me tab against the in-memory Core: the signed-in name, the update status,
 * picture upload, the phone-contacts switch and self-update on leaving. The helpers poll for
 * results that arrive on Core's worker threads, deliver new intents without losing the start
 * intent, write small JPEGs and read back the address-book rows the app keeps under its own mime
 * type.
 */
package com.telnotec.agnative

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract.Data
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** The Me tab, avatar, phone-contacts and self-update jobs from MainActivity. */
class MeTest : AppTest() {
    private val phone = "Show my contacts in the phone's address book"

    private fun <T : Any> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        // Returns the first non-null answer. Between tries it calls settle() rather than sleeping,
        // and it stops after 5 s.
        while (System.currentTimeMillis() < end) what()?.let { return it } ?: settle()
        // One last try after the deadline, so a result that lands during the final settle still
        // counts.
        return what() ?: error("timed out")
    }

    /** MainActivity gets a new intent; its start intent is put back after, or ActivityScenario never sees it close. */
    private fun open(i: Intent) {
        val a = rule.activity
        val start = a.intent
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i); a.intent = start }
        settle()
    }

    /**
     * The nano-time name gives each call its own file, so two pictures in one test never share a
     * path.
     */
    private fun jpeg() = File(app.cacheDir, "p${System.nanoTime()}.jpg").apply {
        outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(-0xff7f01) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The phone's "Call" rows of this app: id, target, account. */
    private fun callRows() = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data._ID, Data.DATA1, "account_name"), "${Data.MIMETYPE} = ?", arrayOf(PhoneContacts.mime(app)), null)!!
        .use { c -> buildList { while (c.moveToNext()) add(Triple(c.getLong(0), c.getString(1), c.getString(2))) } }
    /**
     * Bob's row is the one whose target is 202, the number the contacts test expects the call to
     * dial.
     */
    private fun bobRow() = callRows().firstOrNull { it.second == "202" }

    @Test fun meTabShowsWhoPictureUploadSwitchStatusLogAndSignsOut() {
        signIn()
        // Extra tab 3 opens the Me tab, whose texts the next lines check.
        open(Intent(app, MainActivity::class.java).putExtra("tab", 3))
        // "Newest version" holds because agnative.updates is unset here, so Core reports the
        // build's own version.
        assertTrue(shows("Signed in as Ann") && shows("You have the newest version") && shows("session started"))
        node(phone).assertIsOff()
        tap("Change picture")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        // The note is set as soon as the result arrives, before Core's upload reply is settled in.
        assertEquals("Uploading…", Avatars.uploadNote)
        settle()
        assertTrue(shows("Your new picture is live for everyone."))
        tap("Sign out")
        assertTrue(shows("Sign in with your chat name and password"))
    }

    @Test fun anotherMembersNewPictureShowsOnTheirRow() {
        signIn()
        // Kind 18 uploads through Bob's own session, and Core then sends the new avatar index to
        // every signed-in session, Ann's included.
        Core.nativeCommand(member("bob"), 18, jpeg().path)
        settle()
        // The row shows the picture, no longer the letter.
        node("Bob").assert(!hasText("B"))
    }

    @Test fun phoneContactsFollowTheSwitchAndSignOutAndTheirCallRowCallsTheMember() {
        signIn()
        tap("Me")
        tap(phone)
        // The row appears once the app has written it, and its account is the signed-in login.
        assertEquals("ann", until { bobRow() }.third)
        tap(phone)
        until { true.takeIf { bobRow() == null } }
        tap(phone)
        // Bob needs a live session, because Core ends a call as unavailable when the callee has
        // none.
        member("bob")
        // Viewing the row's data Uri, typed with this app's mime type, must start a call to its
        // target.
        open(Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, until { bobRow() }.first), PhoneContacts.mime(app)))
        assertEquals("202", CallManager.ui?.number)
        CallManager.hangup()
        tap("Sign out")
        until { true.takeIf { callRows().isEmpty() } }
    }

    /** The installer is fetched before leaving: made lazily, the app's install thread could otherwise get another one. */
    @Test fun aNewerVersionInstallsOnLeavingAndReportsTheInstallersAnswer() {
        // Core offers the highest <version>.apk here only when it is newer than the build, so
        // 9.9.9 must exceed the build's version name.
        val dir = File(app.cacheDir, "updates").apply { mkdirs(); File(this, "9.9.9.apk").writeText("apk") }
        System.setProperty("agnative.updates", dir.path)
        try {
            signIn()
            tap("Me")
            assertTrue(shows("Version 9.9.9 is ready"))
            val pi = app.packageManager.packageInstaller
            // Stopped under the app's own call screen (in front by then): the update waits.
            rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            CallManager.appVisible = true
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            assertTrue(pi.allSessions.isEmpty() && Updates.status!!.startsWith("Version 9.9.9 is ready"))
            // After resuming, a second stop with nothing in front is the one that must start the
            // install.
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            // The installer's IntentSender is read from Robolectric's shadow of the newest
            // session, and polling waits until the app has made that session.
            val sender = until { pi.allSessions.lastOrNull()?.let { ReflectionHelpers.getField<IntentSender?>(Shadow.extract(pi.openSession(it.sessionId)), "statusReceiver") } }
            assertTrue(app.getSharedPreferences("updates", 0).getBoolean("self_update", false))
            sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            settle()
            assertTrue(shows("Updated to 9.9.9."))
        } finally {
            // The property is cleared in finally, so later tests see no update whatever happened
            // here.
            System.clearProperty("agnative.updates")
        }
    }
}

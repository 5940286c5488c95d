/*
 * Drives the Documents tab of MainActivity through Compose semantics, using AppTest's rule,
 * sign-in and tap helpers. Lists, uploads and fetches come back from the core asynchronously, so
 * every check waits with until or see rather than asserting at once. A second session of another
 * member, from AppTest's member and heard, plays the other side by uploading or deleting files
 * through core commands. File picks are answered through Robolectric's shadow of the activity with
 * a FileProvider uri.
 */
package com.telnotec.agnative

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The documents jobs from MainActivity's Documents tab. */
class DocumentsTest : AppTest() {
    private fun tab(t: String) {
        // Requiring the Tab role keeps the tab apart from any other text that reads the same, such
        // as a heading.
        rule.onNode(hasText(t) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick(); settle()
    }
    private fun docs(login: String) { signIn(login); tab("Documents") }
    /**
     * Going through the dispatcher runs the app's own back handlers, the same as the system back
     * key.
     */
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; settle() }
    /** Each text, waited for: a list's reload comes back through the core, after the main thread is quiet. */
    private fun see(vararg t: String) = t.forEach { until { shows(it) }; assertTrue(it, shows(it)) }
    /**
     * Settles and rechecks for up to 5 seconds but never fails by itself, so callers assert
     * afterwards.
     */
    private fun until(ok: () -> Boolean) { val end = System.currentTimeMillis() + 5000; while (!ok() && System.currentTimeMillis() < end) settle() }
    /** The picture described [d], once drawn (pages and pictures are made off the main thread). */
    private fun drawn(d: String) = until { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }.let { rule.onNodeWithContentDescription(d).assertExists() }

    /** The screen as drawn. */
    private fun picture() = rule.activity.window.decorView.let { v ->
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { rule.runOnUiThread { v.draw(Canvas(it)) } }
    }

    /** Another session of [login] adds a small text file to [folder]: that session and the file's id. */
    private fun put(login: String, folder: Int, name: String): Pair<Long, String> {
        // heard is appended to from the core's thread, so every read below locks it.
        val h = member(login); val ev = heard[h]!!
        val f = File(app.cacheDir, "put.txt").apply { writeText("Text of $name\n") }
        // The lines are the tag "u", folder, file path, MIME type and display name. The reply
        // carries the tag "u" back.
        Core.nativeCommand(h, 24, "u\n$folder\n${f.path}\ntext/plain\n$name")
        until { synchronized(ev) { ev.any { it.startsWith("docs reply\tu\t200") } } }
        // The reply's body after the first newline is JSON whose "id" is the new document's id.
        return h to JSONObject(synchronized(ev) { ev.first { it.startsWith("docs reply\tu\t200") } }.substringAfter('\n')).getString("id")
    }

    /** The person picks a file of [size] bytes named [name] in the picker the app opened; the app then says [then]. */
    private fun pick(name: String, size: Int, then: String) {
        // The file must sit where the "<package>.files" FileProvider authority can serve it, or
        // getUriForFile throws.
        val f = File(app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeText("y".repeat(size)) }
        val a = shadowOf(rule.activity)
        // Answers the very intent the app started for a result, so the app's result callback sees
        // RESULT_OK and the picked file's uri.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.files", f)))
        see(then)
    }

    @Test fun listsShowInvitationsMySpaceSharedWithMeAndFoldersAndInvitationsAreAnswered() {
        docs("cara")
        see("INVITATIONS", "bob shares “Band photos”", "ann shares “Trip plans”", "MY SPACE", "Private (only you)",
            "0 KB of 97 KB used", "0 share folders", "FOLDERS", "Club notes")
        assertFalse(shows("SHARED WITH ME"))
        tap("Accept")
        see("You can now open \"Band photos\", shared by bob.", "SHARED WITH ME", "Shared by bob")
        tap("Decline")
        see("Declined.")
        assertFalse(shows("INVITATIONS"))
    }

    @Test fun folderListsItsDocumentsRefusesOutsidersAndTakesUploadsWithinTheAllowance() {
        docs("cara")
        // Opened directly, because cara's lists have no entry for folder 3.
        rule.runOnUiThread { Docs.open(3, "Committee") }; settle()
        see("You do not have access to that folder.")
        tap("Club notes")
        see("Welcome.txt", "172 B · ann · 2026-11-02", "Meeting minutes.pdf", "Open")
        back(); tap("Private (only you)")
        see("No documents here yet.")
        tap("Add a document"); pick("Cara list.txt", 300, "Uploaded Cara list.txt.")
        see("300 B · cara")
        // 150,000 bytes exceeds the 97 KB allowance, so the upload is refused and the space line
        // below still counts only the 300 bytes.
        tap("Add a document"); pick("Huge.txt", 150_000, "There is not enough space left in your space for that file.")
        back(); see("300 B of 97 KB used")
    }

    @Test fun viewerShowsPdfPagesOfficeTextPicturesPlainTextAndAFailedFetch() {
        // Uploaded ahead of time by bob so it can be deleted later while dev's list still shows
        // it.
        val (bob, id) = put("bob", 2, "Soon gone.txt")
        docs("dev"); tap("Club notes"); tap("Meeting minutes.pdf")
        see("Tap a page to zoom in.")
        drawn("Page 1").performClick(); settle()
        drawn("Zoomed page")
        // Two quick swipes at 1x are no double tap: the page keeps its size.
        val before = picture()
        // The two bitmaps match only if neither swipe changed the zoom.
        rule.onNodeWithContentDescription("Zoomed page").performTouchInput { swipeLeft(); swipeRight() }; settle()
        assertTrue(before.sameAs(picture()))
        back(); back(); tap("Handbook.odt")
        see("Club handbook", "Meetings", "• First Tuesday of the month", "Chair | Ann | 201")
        back(); tap("Welcome.txt")
        see("Events is open for everyone to add to.")
        back(); back(); tap("Events"); tap("Summer party.docx")
        see("Saturday 4 July, from 15:00 in the garden.", "• A chair", "Music | Devon")
        back(); tap("Programme.fodt"); see("16:00 | Games")
        back(); tap("Garden map.png")
        drawn("Garden map.png")
        // The entry is still listed, so tapping it fetches a file that no longer exists.
        back(); Core.nativeCommand(bob, 22, "x\n/docs/api/files/$id/delete\n{}"); settle()
        tap("Soon gone.txt")
        see("This document is no longer there.")
    }

    @Test fun fromTheViewerADocumentIsSentToAChatMovedAndDeleted() {
        // The time makes the name unique, so the list and chat checks can only match this upload.
        val name = "Plan ${System.nanoTime()}.txt"
        val (ann, id) = put("ann", 10, name)
        docs("ann"); tap("Private (only you)"); tap(name)
        tap("Send to a chat")
        see("The people in the chat you choose can open this document, not the rest of the folder.")
        tap("Welcome")
        see("Sent $name to Welcome. The people there can open this document, not the rest of the folder.")
        // The chat's history holds the document's id, the link the chat shows as a card.
        assertTrue(Core.nativeQuery(ann, 2, "#welcome").contains(id))
        back(); back(); tab("Chats"); tap("Welcome")
        see(name, "Tap to open")
        tap(name)
        see("Text of $name")
        back(); tap("Private (only you)"); tap(name); tap("Move"); tap("Trip plans")
        see("Moved $name to Trip plans.")
        back(); tap("Shared"); tap("Trip plans"); tap(name); tap("Delete")
        see("Delete $name?")
        // Both the viewer's button and the confirm dialog read "Delete", and the dialog's is the
        // last node.
        rule.onAllNodesWithText("Delete").onLast().performClick(); settle()
        see("Deleted $name. It stays in the bin for 30 days.")
        // Tap Welcome only if the chat list is showing rather than the open chat.
        back(); tab("Chats"); if (!shows("people here")) tap("Welcome")
        see("This document is no longer there.")
    }
}

/*
 * Drives MainActivity's attachment flows end to end: staging a camera shot, a gallery picture or a
 * file, sending it, and opening or saving files that another member posted. Robolectric only
 * records pickers and permission prompts, so answer pulls the oldest pending result request from
 * the activity and feeds a result back; each permit or pick must therefore come right after the
 * tap that started its request. Other members post files through core command 25, and sent texts
 * are read back from their own core session. Opened files are checked through the last view intent
 * the app started.
 */
package com.telnotec.agnative

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The attachment jobs from MainActivity: attach and send, open, save, links. */
class AttachmentsTest : AppTest() {
    /**
     * A nanosecond stamp in base 36, added to every file name and text so searches match only what
     * this test made.
     */
    private val u = System.nanoTime().toString(36)
    /**
     * FileProvider authority that picked files are handed over under, and that files the app opens
     * must also use.
     */
    private val files = "com.telnotec.workspace.files"

    /**
     * Picture cards are described as "Picture:" plus the file name, so only those match by
     * substring; every other description must match whole.
     */
    private fun desc(d: String) = rule.onNodeWithContentDescription(d, substring = d.startsWith("Picture:"))
    /**
     * Opens the attach menu and picks a source; the picker or permission request it starts stays
     * pending until answer takes it.
     */
    private fun attach(choice: String) { desc("Send a photo or file").performClick(); tap(choice) }
    /**
     * A small valid PNG, 40 by 30 pixels, encoded in memory, used for camera shots, picks and
     * uploads.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * Makes the picked folder in the cache on first use; the file itself is created only when the
     * caller writes it.
     */
    private fun picked(name: String) = File(app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs() }
    /**
     * Takes the oldest request the activity started for a result, delivers code and data to it,
     * then settles. It fails if no request is pending, and it returns the request so callers can
     * check which picker was asked for.
     */
    private fun answer(code: Int, data: Intent?): Intent {
        val r = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(r.intent, code, data); settle()
        return r.intent
    }
    /**
     * Returns the file as a content URI under the app's authority, as a document picker would.
     */
    private fun pick(f: File) = answer(RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, files, f)))
    /** The phone's permission question answered: its result goes back to the activity that asked. */
    private fun permit(yes: Boolean) {
        // A yes also grants the permission in the shadow, so later permission checks by the app
        // see it as granted.
        if (yes) shadowOf(app).grantPermissions(CAMERA)
        // Extra names of the platform's permission request; in the results array 0 means granted
        // and -1 denied.
        val x = "android.content.pm.extra.REQUEST_PERMISSIONS_"
        // The permission prompt is pending as an activity started for a result, so it is answered
        // through answer like any picker.
        answer(RESULT_OK, Intent().putExtra(x + "NAMES", arrayOf(CAMERA)).putExtra(x + "RESULTS", intArrayOf(if (yes) 0 else -1)))
    }
    /** Another member posts a file through the core, as their app's Send would. */
    private fun upload(by: Long, target: String, name: String, bytes: ByteArray) {
        // The core reads the bytes from a path, so they go into a temp file that is deleted when
        // the JVM exits.
        val f = File.createTempFile("upload", null).apply { deleteOnExit(); writeBytes(bytes) }
        // Command 25 takes newline-separated target, file path, display name and MIME type, with a
        // trailing newline.
        Core.nativeCommand(by, 25, "$target\n${f.path}\n$name\napplication/octet-stream\n"); settle()
    }
    /**
     * Drains every activity started since the last call and keeps the last VIEW among them, so
     * each call also throws away older ones; null when none was started.
     */
    private fun view(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW }

    /** Camera asks first; staging and dropping; Send shows progress, blocks sending, and every member gets the card. */
    @Test fun attachStagesThenSendUploadsAndEveryMemberSeesTheCard() {
        val bob = member("bob"); signIn(); tap("Welcome")
        // Counts files in the camera's cache folder; a folder that does not exist yet counts as 0.
        val photos = { File(app.cacheDir, "photos").list().orEmpty().size }
        // Denied: the app shows a toast and starts no capture activity.
        attach("Camera"); permit(false)
        assertEquals("The camera needs your permission.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
        attach("Camera"); permit(true)
        // Once granted, the app creates the photo file before it launches the capture, so the
        // count goes from 0 to 1.
        assertEquals(1, photos())
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(RESULT_CANCELED, null).action)
        // Cancelling the capture deletes that file again, back to 0.
        assertEquals(0, photos())
        attach("Camera")
        // Peeks, without taking, the capture request's output URI and writes a PNG there, as a
        // camera app would before it returns OK.
        val shot = shadowOf(rule.activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(shot)!!.use { it.write(png()) }
        answer(RESULT_OK, null)
        desc("Picture to send").assertExists()
        tap("✕")
        // Dropping the staged picture with ✕ deletes its file and hides the caption field.
        assertEquals(0, photos())
        assertFalse(shows("Add a message (optional)"))

        attach("Photos"); pick(picked("beach-$u.png").apply { writeBytes(png()) })
        desc("Picture to send").assertExists()
        // With a picture staged, the caption field is the only text field, hence index 0.
        type(0, "look $u"); desc("Send").performClick(); settle()
        desc("Picture: beach-$u.png").assertExists()
        val sent = org.json.JSONObject(Core.nativeQuery(bob, 2, "#welcome")).getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("text") }
        // The other member receives the caption followed by the upload's link, which carries a
        // 32-digit hex id and the file name.
        assertTrue(sent, Regex("look $u https://relay.example/files/[0-9a-f]{32}/beach-$u.png").matches(sent))

        // A file the picker hands over slowly: the upload waits on its bytes.
        val slow = picked("notes-$u.txt").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        // The file is a named pipe, so reading it blocks until something writes; the send stays in
        // its preparing state until writeText below.
        attach("File"); pick(slow)
        // A file that is not a picture is staged as a card showing its extension in capitals.
        assertTrue(shows("TXT"))
        desc("Send").performClick()
        assertTrue(shows("Preparing notes-$u.txt"))
        // While a send is preparing, both Send and the attach button are disabled.
        desc("Send").assertIsNotEnabled(); desc("Send a photo or file").assertIsNotEnabled()
        // Writing to the pipe unblocks the read; once the upload finishes, Shared.sending is null
        // again.
        slow.writeText("minutes"); settle()
        assertNull(com.telnotec.agnative.ui.Shared.sending)
        rule.onNode(hasText("TXT") and hasText("notes-$u.txt")).assertExists()
        upload(bob, "#welcome", "clip-$u.mp4", ByteArray(64))
        // A video posted by the other member shows as a card with a play hint.
        rule.onNode(hasText("clip-$u.mp4") and hasText("Tap to play")).assertExists()
    }

    /** A picture opens in the viewer, a video in the player, another file in the phone's app. */
    @Test fun tapPictureViewsItOtherFilesOpenInThePhonesAppAndFailuresSaySo() {
        val bob = member("bob"); signIn(); tap("Bob")
        upload(bob, "Ann", "pic-$u.png", png()); upload(bob, "Ann", "doc-$u.txt", "hi $u".toByteArray())
        upload(bob, "Ann", "clip-$u.mp4", ByteArray(64))
        // A file link sent as plain text; the test taps it last to see the download failure toast.
        says(bob, "Ann", "https://relay.example/files/${"0".repeat(32)}/gone-$u.pdf")
        desc("Picture: pic-$u.png").performClick(); settle()
        // A picture opens in the viewer, where the image is described by its file name.
        rule.onNodeWithContentDescription("pic-$u.png").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; settle()
        // The unmerged tree is searched because the card's texts may sit in one merged node; a
        // video opens the in-app player, which offers Save.
        rule.onNodeWithText("clip-$u.mp4", useUnmergedTree = true).performClick(); settle()
        rule.onNodeWithText("Save").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; settle()
        // Drains view intents from earlier taps, so the next view returns only the document's.
        view()
        rule.onNodeWithText("doc-$u.txt", useUnmergedTree = true).performClick(); settle()
        val v = view()!!
        // The document goes to the phone's app as a content URI under the app's authority, with
        // its MIME type and read permission granted.
        assertEquals(Triple(files, "text/plain", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            Triple(v.data!!.authority, v.type, v.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals("hi $u", app.contentResolver.openInputStream(v.data!!)!!.reader().readText())
        // From here Robolectric starts only activities it can resolve; no app handles text, so the
        // second tap ends in the app's toast.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("doc-$u.txt", useUnmergedTree = true).performClick(); settle()
        assertEquals("No app on this phone opens .txt files.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("gone-$u.pdf", useUnmergedTree = true).performClick(); settle()
        assertEquals("That file could not be downloaded", ShadowToast.getTextOfLatestToast())
    }

    /** "Save to phone" puts the file into the phone's shared storage and says where. */
    @Test fun saveToPhoneStoresTheFileInSharedStorageAndSaysWhere() {
        val bob = member("bob"); signIn(); tap("Bob")
        upload(bob, "Ann", "save-$u.txt", "keep $u".toByteArray())
        // The Save button inside the card whose parent holds this file's name.
        rule.onNode(hasText("Save to phone") and hasParent(hasText("save-$u.txt"))).performClick(); settle()
        assertEquals("Saved to Download/AG-Chats/save-$u.txt", ShadowToast.getTextOfLatestToast())
        // Reads every Downloads row as a pair of the text in column 1 and the number in column 4;
        // the saved file must appear as its name with 0.
        val saved = app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(4) else null }.toList() }
        assertTrue("save-$u.txt" to 0 in saved)
        // The bytes are also at the path the toast names, under external storage.
        assertEquals("keep $u", File(android.os.Environment.getExternalStorageDirectory(), "Download/AG-Chats/save-$u.txt").readText())
    }

    /** Links are underlined and open; document links show as cards and open in the app. */
    @Test fun linksOpenAndDocumentLinksShowAsCardsThatOpenInTheApp() {
        val bob = member("bob"); signIn("cara")
        // One plain web link plus two document links made by Docs.linkFor. The room then shows one
        // document as a card that opens and the other with a notice that only the people it was
        // shared with can open it.
        says(bob, "#support", "see https://example.org/$u and ${Docs.linkFor("74fb6b6d38d16e007c60232b3d533c25")}")
        says(bob, "#support", "mine ${Docs.linkFor("54e24240a95447f126ac91000362f9e1")}")
        tap("Find rooms"); tap("Support")
        assertTrue(shows("Shared document. Only the people it was shared with can open it."))
        assertTrue(shows("Welcome.txt") && shows("172 B · Tap to open"))
        val text = rule.onNodeWithText("see https://example.org/$u and")
        // Reads the link annotations over the node's whole first text; there must be exactly one,
        // and it must be a Url.
        val link = text.fetchSemanticsNode().config[SemanticsProperties.Text][0].let { it.getLinkAnnotations(0, it.length) }.single().item as LinkAnnotation.Url
        assertEquals("https://example.org/$u" to TextDecoration.Underline, link.url to link.styles?.style?.textDecoration)
        // The link is the text's first child; tapping it makes the app start a VIEW for that URL.
        text.onChildren().onFirst().performClick(); settle()
        assertEquals(Uri.parse("https://example.org/$u"), view()?.data)
        tap("Welcome.txt")
        // A document card opens in the app's own viewer and leaves AppState.open unset.
        assertEquals("Welcome.txt", Docs.viewing?.doc?.name)
        assertNull(AppState.open)
    }
}

/*
 * Checks the rules under the Documents screen without any UI, against a real core started for
 * "ann". Each request Docs makes goes to the core, and the core's reply comes back as a "docs"
 * event on the core's thread. The callback puts it on a queue, and the tests hand it to
 * Docs.onEvent one at a time, either unchanged or with a hand-written status and body. This lets
 * each test pick a reply shape or a failure. The card, link, size, reader and OfficeText checks
 * need no replies. Docs.forget after each test keeps one test's lists, cards and notes out of the
 * next.
 */
package com.telnotec.agnative

import com.telnotec.agnative.Docs.Reader.*
import com.telnotec.agnative.OfficeText.Block.*
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the documents jobs rest on: Docs' requests, replies, permissions and links; OfficeText. */
@RunWith(RobolectricTestRunner::class)
class DocsRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Filled on the core's callback thread and drained by answer on the test thread, so the
     * blocking queue is what hands events across threads.
     */
    private val q = LinkedBlockingQueue<String>()
    private val a32 = "0123456789abcdef".repeat(2)

    /**
     * Only events of kind "docs" are queued. Any other kind the core sends is dropped, so each
     * answer call lines up with one documents reply.
     */
    @Before fun start() { AppState.login = "ann"; AppState.handle = Core.nativeStart("ann", "ann-secret") { k, d -> if (k == "docs") q += d } }
    /**
     * Docs.forget clears what Docs learned, so lists, cards and notes from this test cannot
     * satisfy the next test's asserts.
     */
    @After fun stop() { Core.nativeStop(AppState.handle); AppState.handle = 0L; Docs.forget() }

    /** Hands the core's next documents events to Docs, each as it came (null) or with this "status\nbody" instead. */
    private fun answer(vararg r: String?) = r.forEach { x ->
        val e = q.poll(5, SECONDS)!!
        // A replaced event keeps its first two tab-separated fields and swaps everything after
        // them for the given text. For an event "a\tb\t200\n{...}" and x = "500\n{}", Docs sees
        // "a\tb\t500\n{}". The !! fails the test if no event arrives within 5 seconds.
        Docs.onEvent(if (x == null) e else e.split('\t').take(2).joinToString("\t") + "\t" + x)
    }

    /**
     * One refresh sends three requests, answered here in order: folders, then space, then
     * shared-with-me with invitations.
     */
    @Test fun refreshKeepsWellFormedEntriesAndFailuresKeepTheLastLists() {
        Docs.refresh()
        assertTrue(Docs.loading)
        // Only folder 5 is kept. Id 0, the blank name and the bare number 7 are all dropped, and
        // the missing fifth field comes out false.
        answer("200\n{\"folders\":[{\"id\":5,\"name\":\"Ok\",\"files\":2,\"everyone\":true},{\"id\":0,\"name\":\"No id\"},{\"id\":6,\"name\":\" \"},7]}",
            "200\n{\"open\":true,\"folders\":{\"root\":10},\"used\":5}",
            "200\n{\"sharedWithMe\":[{\"folder\":12,\"owner\":\"bob\",\"name\":\"T\"},{\"folder\":13,\"owner\":\" \"},{\"owner\":\"bob\"}]," +
                "\"invitations\":[{\"id\":0,\"owner\":\"bob\"},{\"id\":4,\"owner\":\"cara\",\"folderName\":\"F\"},{\"id\":5}]}")
        assertEquals(listOf(Docs.Folder(5, "Ok", 2, true, false)), Docs.folders)
        assertNull(Docs.space)
        // Shared entries need a folder and a non-blank owner, and invitations need a non-zero id
        // and an owner. So folder 12 and invitation 4 are the only survivors.
        assertEquals(listOf(Docs.SharedIn(12, "bob", "T")), Docs.sharedIn)
        assertEquals(listOf(Docs.Invite(4, "cara", "F")), Docs.invites)
        assertFalse(Docs.loading || Docs.unavailable)
        Docs.refresh()
        // Folders get a 500 and shared gets a 403, while space gets the core's real reply. The
        // failures set unavailable but keep the earlier lists, and the successful reply still
        // fills space.
        answer("500\n{}", null, "403\n{}")
        assertTrue(Docs.unavailable)
        assertEquals("Ok", Docs.folders.single().name)
        assertEquals(4, Docs.invites.single().id)
        assertEquals(10 to listOf(12), Docs.space!!.root to Docs.space!!.shareFolders.map { it.id })
        // Without a core every request fails at once.
        val h = AppState.handle; AppState.handle = 0L
        Docs.folders = emptyList(); Docs.refresh()
        assertTrue(Docs.unavailable && !Docs.loading)
        assertEquals(Docs.CardState.Failed, Docs.card(a32).state)
        // Restored so the @After stops the core this test started.
        AppState.handle = h
    }

    @Test fun openShowsOwnFoldersUnderOurNameOthersUnderTheServersAndKeepsTheFolderOnFailure() {
        // The real replies tell Docs which folders are ours (root 10 and share folder 12). Open,
        // share and move decide their outcomes from those.
        Docs.refresh(); answer(null, null, null)
        // No answer is handed over before the assert. Folder 11 is recorded with the given name,
        // no upload, no documents and its last flag set.
        Docs.open(11, "Shared")
        assertEquals(Docs.Opened(11, "Shared", false, emptyList(), true), Docs.opened)
        Docs.open(10, "Private (only you)")
        answer("200\n{\"folder\":{\"name\":\"Private\",\"canUpload\":false},\"files\":[{\"id\":\"$a32\",\"name\":\"x.txt\",\"size\":3," +
            "\"type\":null,\"by\":\"ann\",\"at\":null},{\"id\":\"short\",\"name\":\"y\"}]}")
        // Our own folder keeps our name and allows upload even though the server said "Private"
        // and canUpload false. Null type and time become "", and the entry with id "short" and no
        // size is dropped.
        assertEquals(Docs.Opened(10, "Private (only you)", true, listOf(Docs.Doc(a32, "x.txt", 3, "", "ann", "")), false), Docs.opened)
        Docs.open(1, "Old name"); answer(null)
        // A folder that is not ours takes the server's name and upload flag instead of the one
        // passed in.
        assertEquals("Club notes" to false, Docs.opened!!.name to Docs.opened!!.canUpload)
        Docs.open(3, "Committee"); answer("403\n{}")
        assertEquals("You do not have access to that folder.", Docs.note)
        Docs.open(3, "Committee"); answer("500\n")
        assertEquals("That folder could not be opened. Please try again.", Docs.note)
        // Both failures only set a note, and folder 1 stays open.
        assertEquals(1, Docs.opened!!.id)
    }

    @Test fun sharingDeletingAndMovingDependOnWhereTheDocumentWasOpened() {
        Docs.refresh(); answer(null, null, "200\n{\"sharedWithMe\":[{\"folder\":22,\"owner\":\"bob\",\"name\":\"B\"}]}")
        val d = Docs.Doc(a32, "a.txt", 1, "", "Ann", "")
        // Builds a Viewing of d opened from folder `from`. A null `from` with viaChat true stands
        // for a document reached through a chat.
        fun v(from: Int?, viaChat: Boolean = false, by: String = "Ann") = Docs.Viewing(d.copy(by = by), null, "", null, viaChat, from)
        assertTrue(Docs.canShare(v(10)) && Docs.canShare(v(1)))
        assertFalse(Docs.canShare(v(22)) || Docs.canShare(v(null, true)))
        assertTrue(Docs.canDelete(v(1)))
        // Deleting needs a folder to come from, no chat, and the adder to be us. Here "Ann" counts
        // for login "ann", while "bob" does not.
        assertFalse(Docs.canDelete(v(null)) || Docs.canDelete(v(1, true)) || Docs.canDelete(v(1, by = "bob")))
        // Moves offer only the other own folders. From root 10 the choice is share folder 12, and
        // from 12 it is root 10 under our name. Folders 1, 11 and 22, and anything reached by
        // chat, offer nothing.
        assertEquals(listOf(Docs.MoveTarget(12, "Trip plans", false)), Docs.moveTargets(v(10)))
        assertEquals(listOf(Docs.MoveTarget(10, "Private (only you)", true)), Docs.moveTargets(v(12)))
        assertTrue(listOf(v(1), v(11), v(22), v(12, true)).all { Docs.moveTargets(it).isEmpty() })
    }

    @Test fun refusalsShowTheServersWordsCardsFollowTheReplyAndFetchesFillTheType() {
        // Answering the invitation consumes four events. The refused reply leaves the generic
        // note.
        Docs.answer(Docs.Invite(99, "bob", "X"), true); answer(null, null, null, null)
        assertEquals("That did not save. Please try again.", Docs.note)
        val minutes = Docs.Doc("ed166eeeaee2237a32f99a22ddf4652d", "Meeting minutes.pdf", 1, "", "bob", "")
        Docs.delete(Docs.Viewing(minutes, null, "", null, from = 1)); answer(null)
        assertEquals("Only the person who added a document can delete it.", Docs.note)
        val welcome = Docs.Doc("74fb6b6d38d16e007c60232b3d533c25", "Welcome.txt", 0, "", "ann", "")
        Docs.move(Docs.Viewing(welcome, null, "", null, from = 1), Docs.MoveTarget(10, "Private", true)); answer(null)
        assertEquals("Documents can only move between your own folders.", Docs.note)
        val ideas = "54e24240a95447f126ac91000362f9e1"
        // The first card request for an id starts a fetch and reports Loading until its reply
        // arrives.
        assertEquals(Docs.CardState.Loading, Docs.card(minutes.id).state)
        Docs.card(minutes.id); Docs.card(ideas); Docs.card(a32); answer(null, null, null)
        // Three answers for four card calls, then silence. This shows the repeated call for the
        // same id sent no second request.
        assertNull(q.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS))
        // The reply fills the card's name and its type, application/pdf. The size is whatever the
        // reply gave, so it is read back from the card.
        assertEquals(Docs.Card(Docs.CardState.Ok, "Meeting minutes.pdf", Docs.cards[minutes.id]!!.size, "application/pdf"), Docs.cards[minutes.id])
        assertEquals(listOf(Docs.CardState.Locked, Docs.CardState.Gone), listOf(Docs.cards[ideas]!!.state, Docs.cards[a32]!!.state))
        Docs.openLink(ctx, ideas); answer(null)
        assertEquals("Only the people it was shared with can open this document.", Docs.viewing!!.failed)
        // A viewing that failed to open cannot be shared.
        assertFalse(Docs.canShare(Docs.viewing!!))
        Docs.view(ctx, welcome.copy(id = ideas)); answer(null)
        assertEquals("You do not have access to this document.", Docs.viewing!!.failed)
        // Removing the cached copy forces view to fetch through the core, so the type below comes
        // from the fetch and not the cache.
        File(ctx.cacheDir, "docs/${welcome.id}.txt").delete()
        Docs.view(ctx, welcome); answer(null)
        assertEquals("text/plain", Docs.viewing!!.type)
        assertTrue(Docs.viewing!!.file!!.readText().startsWith("Welcome to the club documents."))
        // A progress event's third field is the upload percentage Docs keeps in uploading.
        Docs.onEvent("progress\tf0\t40")
        assertEquals(40, Docs.uploading)
    }

    @Test fun linksSizesAndReaders() {
        val link = "https://relay.example/docs/f/$a32"
        assertEquals(link, Docs.linkFor(a32))
        // The host may be in any case and one trailing slash is allowed. Another host, an
        // uppercased id, text around the link and an extra path segment are all refused.
        assertEquals(a32, Docs.idFromLink("https://RELAY.example/docs/f/$a32/"))
        assertTrue(listOf("https://other.example/docs/f/$a32", link.uppercase().replace("HTTPS", "https"), "see $link", "$link/x")
            .all { Docs.idFromLink(it) == null })
        // findLink returns the link exactly as written, trailing slash included, together with its
        // id.
        assertEquals("$link/" to a32, Docs.findLink("see $link/ now"))
        // A 33-character id does not match, and the other host is not accepted, so nothing is
        // found.
        assertNull(Docs.findLink("${link}0 and https://other.example/docs/f/$a32"))
        // 1536 bytes shows as "1 KB" while 1,572,864 shows as "1.5 MB", and zero shows nothing.
        assertEquals(listOf("", "512 B", "1 KB", "1.5 MB"), listOf(0L, 512, 1536, 1572864).map(Docs::sizeLabel))
        // The MIME type is checked first, then the name's extension in any case. ".doc" and zip
        // files fall to Other.
        assertEquals(listOf(Pdf, Text, Office, Office, Office, Image, Media, Other, Other), listOf(
            "application/pdf" to "notes.txt", "" to "notes.TXT", "" to "Report.DOCX", "application/vnd.oasis.opendocument.text" to "x",
            "" to "p.fodt", "image/webp" to "x", "" to "song.mp3", "" to "old.doc", "application/zip" to "a.zip",
        ).map { Docs.readerFor(it.first, it.second) })
    }

    /**
     * Writes a zip holding one entry with the given XML, so each case can choose the entry name.
     */
    private fun zip(name: String, entry: String, xml: String) =
        File(ctx.cacheDir, name).also { f -> ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(xml.toByteArray()) } }

    /**
     * ODT and FODT share one XML shape: meta text, footnote bodies and blank paragraphs are
     * dropped. Outline level 9 becomes Heading 6, and nested list items become flat Bullets.
     * Paragraphs in a table cell are joined with a space, and an all-empty row is dropped. In
     * DOCX, Title becomes Heading 1, w:br becomes a newline, instrText is skipped, numPr makes a
     * Bullet, and an empty cell stays "" in a row that has text.
     */
    @Test fun officeTextReadsOdtFodtAndDocxIntoBlocksWithinTheTextBudget() {
        val odt = "<office:document-content><office:meta><text:p>meta</text:p></office:meta><office:body><office:text>" +
            "<text:h text:outline-level=\"9\">Top</text:h><text:p>One<text:s text:c=\"4\"/>two<text:note><text:note-citation>1" +
            "</text:note-citation><text:note-body><text:p>foot</text:p></text:note-body></text:note> three</text:p><text:p> </text:p>" +
            "<text:list><text:list-item><text:p>Item</text:p><text:list><text:list-item><text:p>Inner</text:p></text:list-item></text:list>" +
            "</text:list-item></text:list><text:p>After</text:p><table:table><table:table-row><table:table-cell><text:p>a</text:p>" +
            "<text:p>b</text:p></table:table-cell><table:table-cell><text:p>c</text:p></table:table-cell></table:table-row>" +
            "<table:table-row><table:table-cell/></table:table-row></table:table></office:text></office:body></office:document-content>"
        val want = listOf(Heading(6, "Top"), Para("One  two three"), Bullet("Item"), Bullet("Inner"), Para("After"), Row(listOf("a b", "c")))
        assertEquals(want, OfficeText.read(zip("a.odt", "content.xml", odt), "", "a.odt"))
        assertEquals(want, OfficeText.read(File(ctx.cacheDir, "a.fodt").apply { writeText(odt) }, "", "a.fodt"))
        val docx = "<w:document><w:body><w:p><w:pPr><w:pStyle w:val=\"Title\"/></w:pPr><w:r><w:t>Doc</w:t></w:r></w:p>" +
            "<w:p><w:pPr><w:pStyle w:val=\"heading 3\"/></w:pPr><w:r><w:t>Sub</w:t></w:r></w:p><w:p><w:r><w:t>Line</w:t><w:br/>" +
            "<w:t>two</w:t><w:instrText>PAGE</w:instrText></w:r></w:p><w:p><w:pPr><w:numPr/></w:pPr><w:r><w:t>Point</w:t></w:r></w:p>" +
            "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>x</w:t></w:r></w:p></w:tc><w:tc><w:p/></w:tc></w:tr></w:tbl></w:body></w:document>"
        // The DOCX MIME type is enough to read a file whose name gives no hint.
        assertEquals(listOf(Heading(1, "Doc"), Heading(3, "Sub"), Para("Line\ntwo"), Bullet("Point"), Row(listOf("x", ""))),
            OfficeText.read(zip("b.bin", "word/document.xml", docx), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "b.bin"))
        // Unsupported, broken or incomplete files give null.
        assertNull(OfficeText.read(zip("c.doc", "content.xml", odt), "", "c.doc"))
        assertNull(OfficeText.read(zip("d.odt", "other.xml", odt), "", "d.odt"))
        assertNull(OfficeText.read(File(ctx.cacheDir, "e.fodt").apply { writeText("<office:text><text:p>a</text:h>") }, "", "e.fodt"))
        val big = "<text:p>${"x".repeat(900_000)}</text:p>"
        // Four paragraphs of 900,000 characters: two fit the budget, the third does not, and
        // reading ends with a single Truncated block.
        val blocks = OfficeText.read(File(ctx.cacheDir, "f.fodt").apply { writeText("<office:text>$big$big$big$big</office:text>") }, "", "f.fodt")!!
        assertEquals(listOf(false, false, true), blocks.map { it == Truncated })
    }
}

/*
 * Pins down the Shared helpers the attachment code rests on: which text holds this server's upload
 * link, where links start and end in a sentence, and how a picture file is decoded small and
 * turned upright by EXIF.
 */
package com.telnotec.agnative

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.telnotec.agnative.ui.Shared
import com.telnotec.agnative.ui.Shared.Kind
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the attachment jobs rest on: which links are uploads or addresses; decoding upright and small. */
@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {
    /**
     * Exactly 32 lowercase hex digits, the only id form the upload rule accepts.
     */
    private val id = "0123456789abcdef0123456789abcdef"
    private val at = "https://relay.example/files/$id"

    @Test fun uploadTakesTheFirstFileLinkOfThisServerOnly() {
        Docs.host = "relay.example"
        // An upper-case host still matches, the name is percent-decoded and the extension is
        // lowercased.
        val link = "https://RELAY.example/files/$id/Team%20photo.JPG"
        // The other server's link comes first in the text and is skipped.
        assertEquals(Shared.Upload(link, "Team photo.JPG", "jpg", Kind.Image), Shared.upload("look https://other.example/files/$id/a.png $link"))
        assertEquals(Kind.Video, Shared.upload("$at/clip.MOV")?.kind)
        assertEquals("" to Kind.File, Shared.upload("$at/README")?.let { it.ext to it.kind })
        // Each rejected link breaks one rule: another host, an upper-case id, a 31-digit id, http,
        // a query, an extra folder or a bad percent escape.
        listOf("https://other.example/files/$id/a.png", "https://relay.example/files/${id.uppercase()}/a.png",
            "https://relay.example/files/${id.drop(1)}/a.png", "http://relay.example/files/$id/a.png",
            "$at/a.png?x=1", "$at/a/b.png", "$at/100%zz.png").forEach { assertNull(it, Shared.upload("see $it")) }
    }

    @Test fun linksAreAddressesWithoutTheSentencesPunctuation() {
        val t = "see HTTPS://a.example/x). or http://b.example/p?q=1, (https://) xhttps://c.example <https://d.example/y>"
        assertEquals(listOf("HTTPS://a.example/x", "http://b.example/p?q=1", "https://d.example/y"), Shared.links(t).map { t.substring(it) })
    }

    @Test fun decodeSamplesByPowersOfTwoAndTurnsPicturesUpright() {
        val f = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "p.jpg")
        f.outputStream().use { Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val size = { b: Bitmap? -> b?.width to b?.height }
        // 1000 is above 720, so one halving gives 500 by 375. Under 2048 nothing is sampled.
        assertEquals(500 to 375, size(Shared.decode(f, 720)))
        assertEquals(1000 to 750, size(Shared.decode(f, 2048)))
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        assertEquals(375 to 500, size(Shared.decode(f, 720)))
        assertNull(Shared.decode(File(f.parent, "no.png").apply { writeText("not a picture") }, 720))
        val b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.RED) }
        assertSame(b, Shared.upright(b, null))
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_FLIP_HORIZONTAL}"); saveAttributes() }
        // A horizontal flip moves the red corner pixel from x 0 to x 3 of the 4-wide bitmap.
        assertEquals(Color.RED, Shared.upright(b, ExifInterface(f.path))!!.getPixel(3, 0))
    }
}

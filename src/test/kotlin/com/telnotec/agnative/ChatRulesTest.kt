package com.telnotec.agnative

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sign-in and chat jobs rest on: AppState's notices and removal, Blocks, Vault. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var bob = 0L

    @Before fun signIn() {
        AppState.login = "ann"
        Blocks.load()
        AppState.handle = Core.nativeStart("ann", "ann-secret") { _, _ -> }
        bob = Core.nativeStart("bob", "bob-secret") { _, _ -> }
        AppState.refreshList()
    }

    @After fun signOut() {
        Core.nativeStop(AppState.handle); Core.nativeStop(bob)
        AppState.handle = 0L; AppState.open = null; CallManager.appVisible = false
    }

    private fun notices() = ctx.getSystemService(NotificationManager::class.java).activeNotifications
        .map { it.notification.extras.getCharSequence("android.text").toString() }

    /** Bob says something and the app pulls the list, as the "chat list" event makes it do. */
    private fun bobSays(target: String, text: String) {
        Core.nativeCommand(bob, 7, "$target\n$text")
        val until = System.currentTimeMillis() + 5000
        while (!Core.nativeQuery(AppState.handle, 1, null).contains(text) && System.currentTimeMillis() < until) Thread.sleep(20)
        AppState.refreshList()
    }

    @Test fun roomNoticesNeedTheWholeNameAndABlockedSenderNeverNotifies() {
        bobSays("#welcome", "annie, jo-ann: nobody here")
        assertFalse(notices().any { "annie" in it })
        // A blocked sender's messages neither notify nor list.
        Blocks.set("Bob", messages = true)
        bobSays("Ann", "blocked words")
        assertFalse("blocked words" in notices())
        assertTrue(AppState.dms.none { it.name == "Bob" })
        Blocks.set("Bob", messages = false)
    }

    @Test fun removedChatStaysHiddenUntilANewerMessageAndOpeningBringsItBack() {
        bobSays("Ann", "before removal")
        AppState.removeFromList("Bob")
        assertTrue(AppState.dms.none { it.name == "Bob" })
        AppState.refreshList()
        assertTrue(AppState.dms.none { it.name == "Bob" })
        Thread.sleep(5)
        bobSays("Ann", "after removal")
        assertTrue(AppState.dms.any { it.name == "Bob" && it.lastText == "after removal" })
        AppState.removeFromList("Bob")
        AppState.openConversation(ChatRow("Bob", "Bob", 0, null, null, null, false, false))
        AppState.refreshList()
        assertTrue(AppState.dms.any { it.name == "Bob" })
    }

    @Test fun blocksAskForAReasonOnlyWhenTurningOnAndRememberExtensions() {
        Blocks.request("Cara", calls = true)
        val ask = Blocks.asking!!
        assertFalse(Blocks.callsBlocked("Cara"))
        Blocks.confirm(ask, "  ")
        assertNull(Blocks.asking)
        assertTrue(Blocks.callsBlocked("cara"))
        assertFalse(Blocks.messagesBlocked("Cara"))
        // A flag left out keeps its value; a call from the blocked name remembers its extension.
        Blocks.set("Cara", messages = true)
        assertTrue(Blocks.callsBlocked("Cara") && Blocks.messagesBlocked("Cara"))
        assertTrue(Blocks.isBlockedCall("Cara", "203"))
        assertTrue(Blocks.isBlockedCall("Someone else", "203"))
        assertFalse(Blocks.isBlockedCall("Dev", "204"))
        // Turning both off applies at once and drops the entry, extensions and all.
        Blocks.request("Cara", calls = false, messages = false)
        assertNull(Blocks.asking)
        assertTrue(Blocks.entries.none { it.shown == "Cara" })
        assertFalse(Blocks.isBlockedCall("Someone else", "203"))
        // Blocks are kept per login.
        Blocks.set("Dev", calls = true)
        AppState.login = "bob"; Blocks.load()
        assertFalse(Blocks.callsBlocked("Dev"))
        AppState.login = "ann"; Blocks.load()
        assertTrue(Blocks.callsBlocked("Dev"))
        Blocks.set("Dev", calls = false)
    }

    @Test fun vaultKeepsThePasswordEncryptedOnlyWhenTicked() {
        Vault.save(ctx, Vault.SignIn("ann", "ann-secret", true))
        val stored = ctx.getSharedPreferences("vault", 0).getString("password", "")!!
        assertFalse(stored.isEmpty() || "ann-secret" in stored)
        assertEquals(Vault.SignIn("ann", "ann-secret", true), Vault.loadForAutoSignIn(ctx))
        // Signing out keeps the password for the form but no longer signs in by itself.
        Vault.signedOut(ctx)
        assertFalse(Vault.has(ctx))
        assertEquals("ann-secret", Vault.savedPassword(ctx))
        // Unticked: the stored password is deleted.
        Vault.save(ctx, Vault.SignIn("ann", "ann-secret", false))
        assertEquals("", Vault.savedPassword(ctx))
        assertNull(Vault.loadForAutoSignIn(ctx))
        assertEquals("ann", Vault.lastName(ctx))
    }
}

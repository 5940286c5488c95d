/*
 * Checks the rules under the Me tab with no UI. Avatars chooses one account per display name and
 * prunes its image folder when the index arrives. Contacts parses both reply forms, removes
 * duplicates, and keeps partners and the phone switch per login. The update receiver turns each
 * install status into Updates.status, a started screen or a notice. The updated receiver, after a
 * self-update, restarts ChatService or asks for a sign-in. Shared objects are reset in tidy, since
 * every test writes to the same AppState and CallManager.
 */
package com.telnotec.agnative

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the Me tab's jobs: Avatars, Contacts, and the two update receivers. */
@RunWith(RobolectricTestRunner::class)
class MeRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Notices keyed by title, so a check can find one notice by name.
     */
    private fun notices() = ctx.getSystemService(NotificationManager::class.java).activeNotifications
        .associateBy { it.notification.extras.getCharSequence("android.title").toString() }

    @After fun tidy() {
        AppState.login = ""; AppState.me = ""; CallManager.appVisible = false
    }

    @Test fun avatarsNewestAccountWinsIndexResolvesAndPruneKeepsOwnDropsStaleAndOverLimit() {
        AppState.login = "ann"
        // The later time wins whatever the call order, and on an equal time the later call wins.
        // Lookups and stored accounts ignore case: "zed" finds Zed, and "Zoe" is kept as "zoe".
        Avatars.learn("Zed", "zed", "2026-01-02T10:00Z")
        Avatars.learn("Zed", "amy", "2026-01-01T10:00Z")
        assertEquals("zed", Avatars.accountFor("zed"))
        Avatars.learn("Zed", "Zoe", "2026-01-02T10:00Z")
        assertEquals("zoe", Avatars.accountFor("Zed"))
        // Allows one other person's avatar to be kept besides our own.
        Avatars.prefs!!.edit().putInt("avatar_keep_people", 1).commit()
        // The private folder is read by reflection so the test can plant files and list what
        // pruning leaves.
        val dir = Avatars::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(Avatars) as File
        val day = 86_400_000L
        // Files are named account_version_size. The ages are set back from now with
        // setLastModified.
        mapOf("ann_1_64" to 100 * day, "zoe_4_64" to 0L, "zoe_3_64" to 0L, "old_2_64" to 40 * day, "amy_5_64" to 3_600_000L).forEach { (name, age) ->
            File(dir, name).apply {
                outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                setLastModified(System.currentTimeMillis() - age)
            }
        }
        Avatars.onEvent("index\n{\"avatars\":{\"ANN\":\"1\",\"Zoe\":\"4\",\"old\":\"2\",\"amy\":\"5\"}}")
        // Our own file stays despite being 100 days old and the index spelling "ANN". zoe_3 goes
        // because the index says 4. With room for one other person, old and amy are dropped too.
        assertEquals(setOf("ann_1_64", "zoe_4_64"), dir.list()!!.toSet())
        // "Zed" resolves through accountFor to zoe, whose file survived.
        assertNotNull(Avatars.bitmap("Zed"))
        Avatars.forget()
    }

    @Test fun contactsParseBothFormsDedupeAndKeepPartnersAndThePhoneSwitchPerLogin() {
        AppState.login = "ann"; AppState.me = "Ann"; Contacts.load()
        // The second Zoe is dropped because "ZOE" repeats a login, and a missing login becomes "".
        // Ordering ignores case, so "al" comes before "Zoe".
        Contacts.onEvent("contacts", """[{"name":"Zoe","login":"zoe","ext":"301"},{"name":"Zoe Two","login":"ZOE","ext":"302"},{"name":"al","ext":"300"}]""")
        assertEquals(listOf(Contacts.Contact("al", "", "300"), Contacts.Contact("Zoe", "zoe", "301")), Contacts.list)
        // In the object form, "BO" repeats "Bo" by name even without a login. The failure event
        // that follows leaves the list as it was.
        Contacts.onEvent("contacts", """{"contacts":[{"name":"Bo","login":"bo","ext":"305"},{"name":"BO","ext":"306"}]}""")
        Contacts.onEvent("contacts-failed", "")
        assertEquals(listOf(Contacts.Contact("Bo", "bo", "305")), Contacts.list)
        // Our own name is ignored, and "zoe" repeats "Zoe".
        listOf("Ann", "Zoe", "zoe", "Bo").forEach(Contacts::notePartner)
        assertEquals(setOf("Zoe", "Bo"), Contacts.partnerNames())
        Contacts.setPhone(true)
        // Partners and the phone switch are stored per login, so switching to bob shows neither,
        // and switching back restores both.
        AppState.login = "bob"; Contacts.load()
        assertFalse(Contacts.phoneEnabled())
        assertTrue(Contacts.partnerNames().isEmpty())
        AppState.login = "ann"; Contacts.load()
        assertTrue(Contacts.phoneEnabled())
        assertEquals(setOf("Zoe", "Bo"), Contacts.partnerNames())
        Contacts.setPhone(false)
    }

    @Test fun updateReceiverReportsSuccessAsksToConfirmOnScreenOrByNoticeAndSaysWhyItFailed() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Every broadcast carries version "3.0". The status extra is left out when null, as in the
        // last case.
        fun answer(status: Int?, more: Intent.() -> Unit = {}) = UpdateReceiver().onReceive(ctx, Intent().putExtra("version", "3.0").apply {
            status?.let { putExtra(PackageInstaller.EXTRA_STATUS, it) }; more()
        })
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Updated to 3.0.", Updates.status)
        CallManager.appVisible = true
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val shown = shadowOf(ctx).nextStartedActivity
        // Started from a receiver's context, the confirm screen needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(shown.action == confirm.action && shown.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("Version 3.0: confirm on Android's screen to finish.", Updates.status)
        CallManager.appVisible = false
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        // With the app not visible, no screen starts. Instead a notice opens the same confirm
        // intent.
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals(confirm.action, shadowOf(notices().getValue("AG-Chats 3.0 is ready").notification.contentIntent).savedIntent.action)
        answer(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_NO_SPACE") }
        assertEquals("Version 3.0 was not installed: INSTALL_FAILED_NO_SPACE.", Updates.status)
        answer(null)
        // With no status at all, the message falls back to "Android said no".
        assertEquals("Version 3.0 was not installed: Android said no.", Updates.status)
    }

    @Test fun afterOurOwnUpdateTheServiceRestartsOrTheMemberIsAskedToSignIn() {
        val flag = ctx.getSharedPreferences("updates", 0)
        val replaced = { UpdatedReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED)) }
        // Without the self_update flag, a package replace posts nothing.
        replaced()
        assertTrue(notices().isEmpty())
        flag.edit().putBoolean("self_update", true).commit()
        replaced()
        assertTrue("AG-Chats was updated" in notices())
        assertFalse(flag.getBoolean("self_update", true))
        // With no saved auto sign-in, the member only gets the notice and no service starts. The
        // flag is cleared either way.
        assertNull(shadowOf(ctx).nextStartedService)
        Vault.save(ctx, Vault.SignIn("ann", "ann-secret", true))
        flag.edit().putBoolean("self_update", true).commit()
        replaced()
        // A saved ticked sign-in lets the receiver restart ChatService instead.
        assertEquals(ChatService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }
}

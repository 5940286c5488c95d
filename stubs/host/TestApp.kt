/*
 * Stands in for the phone around the app: the test-only Application (robolectric.properties,
 * application=) that fits the phone's parts Robolectric lacks before the app's own start-up runs:
 * the Android Keystore, the contacts and media store providers, and a telecom service that lets
 * calls through.
 */
package com.telnotec.agnative.host

import android.provider.ContactsContract
import android.provider.MediaStore
import android.telecom.TelecomManager
import androidx.core.content.FileProvider
import com.telnotec.agnative.AgApplication
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.util.ReflectionHelpers

/**
 * Each application (each test) gets a fresh key store: a provider left from an earlier test
 * belongs to that test's sandbox and would not know this one's KeyGenParameterSpec class.
 * FileProvider forgets the roots it cached from an earlier test's cache folder.
 * Telecom is told to let calls through before AgApplication's wiring registers the phone account.
 */
class TestApp : AgApplication() {
    override fun onCreate() {
        // FileProvider keeps its roots per authority for the process; this test's cache folder is new.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        Security.removeProvider(KeyStoreStandIn.NAME)
        Security.addProvider(KeyStoreStandIn())
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        shadowOf(getSystemService(TelecomManager::class.java))
            .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        super.onCreate()
    }
}

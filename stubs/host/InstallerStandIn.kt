/*
 * Stands in for the phone's package installer answering a committed session. Robolectric's own
 * session fires the status IntentSender at once with no status at all, which a phone never does;
 * this shadow keeps the IntentSender and leaves the answer to whoever plays the installer (the
 * start's `installer ok|pending|fail`, or a test sending it an EXTRA_STATUS).
 */
package com.telnotec.agnative.host

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Everything but commit stays Robolectric's (openWrite, fsync, close, abandon). The IntentSender
 * goes where Robolectric keeps it (ShadowSession.statusReceiver), so setSessionSucceeds /
 * setSessionFails still deliver to it.
 */
@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.set(this, statusReceiver)
    }
}

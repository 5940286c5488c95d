/*
 * Stands in for the phone's telecom service showing a self-managed call's incoming screen.
 * Robolectric's telecom (CallRequestMode.ALLOW_ALL, set by TestApp) hands calls to the app's
 * ConnectionService but, unlike the phone's, never follows a ringing self-managed connection with
 * Connection.onShowIncomingCallUi(). robolectric.properties names this shadow (shadows=…).
 */
package com.telnotec.agnative.host

import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnection

/**
 * setRinging does what it always does, then, as the phone's telecom would once it has taken the
 * new call in, asks the connection to show its incoming-call UI: later on the main thread (the
 * service stores the connection after setRinging returns), and only while it still rings.
 */
@Implements(Connection::class)
class ShadowRingingConnection : ShadowConnection() {
    @RealObject private lateinit var real: Connection

    @Implementation
    protected fun setRinging() {
        Shadow.directlyOn<Any?, Connection>(real, Connection::class.java, "setRinging")
        if (real.connectionProperties and Connection.PROPERTY_SELF_MANAGED != 0) {
            Handler(Looper.getMainLooper()).post {
                if (real.state == Connection.STATE_RINGING) real.onShowIncomingCallUi()
            }
        }
    }
}

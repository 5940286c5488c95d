/*
 * Hosts self-managed VoIP calls for Android telecom. When a call is placed or received, telecom
 * asks this service for a connection, which make builds and which is stored in
 * CallManager.connection. A call is accepted only while CallManager.ui is set; otherwise it is
 * cancelled at once. User actions on the connection are passed to CallManager.
 */
package com.telnotec.agnative

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class AgConnectionService : ConnectionService() {
    class AgConnection : Connection() {
        override fun onShowIncomingCallUi() { CallManager.showIncomingUi() }
        override fun onAnswer() { CallManager.answer() }
        /**
         * The video-state overload takes the same path, so answering with video is handled as a
         * plain answer.
         */
        override fun onAnswer(videoState: Int) { CallManager.answer() }
        override fun onReject() { CallManager.decline() }
        override fun onDisconnect() { CallManager.hangup() }
        override fun onAbort() { CallManager.hangup() }
        override fun onSilence() { CallManager.silence() }
        @Deprecated("Deprecated in Java")
        override fun onCallAudioStateChanged(state: CallAudioState?) {}
    }

    private fun make(req: ConnectionRequest): Connection {
        val c = AgConnection()
        // With the self-managed property, the app draws its own call screen instead of the system
        // dialer.
        c.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        c.audioModeIsVoip = true
        c.setAddress(req.address, TelecomManager.PRESENTATION_ALLOWED)
        // The fixed label is used only when CallManager.ui is null, and in both create paths that
        // connection is then cancelled.
        c.setCallerDisplayName(CallManager.ui?.name ?: "Autism Meetup call", TelecomManager.PRESENTATION_ALLOWED)
        return c
    }

    override fun onCreateIncomingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, req: ConnectionRequest): Connection {
        val c = make(req)
        if (CallManager.ui == null) { // no call UI to host the call; end it right away
            // A connection that is disconnected with CANCELED and destroyed still has to be
            // returned. CallManager.connection keeps its earlier value.
            c.setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
            c.destroy()
            return c
        }
        // For a self-managed call, entering the ringing state leads telecom to call
        // onShowIncomingCallUi.
        c.setRinging()
        CallManager.connection = c
        return c
    }

    override fun onCreateOutgoingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, req: ConnectionRequest): Connection {
        val c = make(req)
        if (CallManager.ui == null) {
            c.setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
            c.destroy()
            return c
        }
        c.setDialing()
        CallManager.connection = c
        // The connection is stored before startOutgoing runs, so CallManager can reach it during
        // that call.
        CallManager.startOutgoing()
        return c
    }

    override fun onCreateIncomingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, req: ConnectionRequest?) {
        // If telecom refuses the incoming call, the app's incoming screen is still requested.
        CallManager.showIncomingUi()
    }
    override fun onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, req: ConnectionRequest?) {
        // If telecom refuses the outgoing call, the outgoing call is still started, but without a
        // connection.
        CallManager.startOutgoing()
    }
}

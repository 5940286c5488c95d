package com.telnotec.agnative

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callFromContacts(intent)
        fromNotice(intent)
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        /*
         * Killed-process recovery: resolve remembered credentials
         * synchronously so the first frame shows the chat list,
         * not a flash of sign-in. Hand the session to a running
         * service without restarting it, or start one.
         */
        if (ChatService.running) {
            AppState.signedIn = true
        } else {
            Vault.loadForAutoSignIn(this)?.let {
                ChatService.pendingSignIn = it
                AppState.signedIn = true
                startForegroundService(Intent(this, ChatService::class.java))
            }
        }
        setContent { App() }
    }

    override fun onPause() {
        CallManager.appVisible = false
        AppState.appToBackground()
        Diag.event("app", "to background")
        super.onPause()
    }

    // Fully hidden: let the updater know the app was left.
    override fun onStop() {
        super.onStop()
        Updates.onLeftApp(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        callFromContacts(intent)
        fromNotice(intent)
    }

    /*
     * Notice taps deep-link: open-conversation lands on that room,
     * call-back (with the key of the app's own missed-call notice) dials immediately. Without a
     * name, the id stands in.
     */
    private fun fromNotice(i: Intent?) {
        i ?: return
        i.getStringExtra("open")?.let {
            // Carry whether the notice was for a room.
            AppState.openConversation(ChatRow(
                it,
                i.getStringExtra("openName") ?: it,
                0, null, null, null, false,
                i.getBooleanExtra("openRoom", false),
            ))
        }
        i.getStringExtra("callback")?.takeIf { i.getStringExtra("callbackKey") == CallManager.callbackKey }?.let {
            CallManager.call(it, i.getStringExtra("callbackName") ?: "")
        }
        // Tab 1 request: clear any open chat or directory and show tab 1.
        if (i.getIntExtra("tab", -1) == 1) {
            AppState.closeConversation()
            AppState.directory = null
            AppState.wantTab = 1
        }
        // Tab 3 request: do the same for tab 3.
        if (i.getIntExtra("tab", -1) == 3) {
            AppState.closeConversation()
            AppState.directory = null
            AppState.wantTab = 3
        }
        // Consume, so a config change doesn't replay the tap.
        i.removeExtra("open"); i.removeExtra("callback"); i.removeExtra("tab")
    }

    /*
     * "Call" on a contact arrives as an ACTION_VIEW for our contacts
     * MIME type. Start the call if the contact resolves to a target.
     */
    private fun callFromContacts(i: Intent?) {
        if (i == null || i.action != Intent.ACTION_VIEW) return
        if (i.type != PhoneContacts.mime(this)) return
        val uri = i.data ?: return
        PhoneContacts.fromDataUri(this, uri)?.let { (target, name) ->
            if (target.isNotBlank()) CallManager.call(target, name)
        }
    }

    // Arriving: fetch fresh state now and refresh avatars in the background.
    override fun onResume() {
        super.onResume()
        CallManager.appVisible = true
        AppState.appToFront()
        Diag.event("app", "to front")
        AppState.refreshList()
        AppState.refreshOpen()
        Avatars.refresh()
    }
}

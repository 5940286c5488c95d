/*
 * The foreground service that owns the core session, so messages and calls keep arriving while
 * the app is in the background. It signs in with the pending sign-in from the form (or the one
 * Vault keeps for signing in by itself), sets AppState.handle and the per-login state, and hands
 * every core event to the main thread: "call" events to CallManager, all others to AppState. On the
 * first "Online" it marks the member signed in, lets Vault keep the sign-in and pulls the first
 * chat list. A refused or expired sign-in ends the session; sign-out (signOut) also forgets the
 * per-login state.
 */
package com.telnotec.agnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject

class ChatService : Service() {

    companion object {
        private const val ID = 1

        /** True while this service holds a core session (MainActivity then skips sign-in). */
        @Volatile var running = false

        /** The form's sign-in, taken by the next start of the service. */
        @Volatile var pendingSignIn: Vault.SignIn? = null

        /** The sign-in the running session was started with (login trimmed). */
        @Volatile private var current: Vault.SignIn? = null

        /** Ends the core session; its final "Stopped" is dropped, since the handle no longer matches. */
        private fun stopCore() {
            // A call on this session ends with it: the core sends nothing after the stop, so the
            // call would otherwise stay on screen and refuse every later call as "already on".
            CallManager.hangup()
            val h = AppState.handle
            AppState.handle = 0L
            running = false
            current = null
            if (h != 0L) {
                Core.nativeStop(h)
                Diag.event("session", "stopped")
            }
        }

        /**
         * The member signs out: no signing in by itself any more (the remembered password stays),
         * the session ends, and everything learned for this login is dropped from memory, and its
         * message and missed-call notices from the shade, so the next member to sign in on this
         * phone starts clean.
         */
        fun signOut(ctx: Context) {
            Vault.signedOut(ctx)
            stopCore()
            AppState.signedIn = false
            AppState.online = false
            AppState.open = null
            AppState.showPeople = false
            AppState.directory = null
            AppState.rooms = emptyList()
            AppState.dms = emptyList()
            AppState.connection = "Not signed in"
            AppState.forget()
            Avatars.forget()
            Docs.forget()
            Contacts.signedOut()
            Blocks.clearShown()
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.activeNotifications.filter { it.notification.channelId in setOf("messages", "missed") }
                .forEach { nm.cancel(it.tag, it.id) }
            ctx.stopService(Intent(ctx, ChatService::class.java))
        }
    }

    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Started by the form (pendingSignIn), by MainActivity or after an update (Vault). A start for
     * the very sign-in whose session already runs changes nothing; any other replaces that session
     * (a retry with a corrected password must not be ignored). With no sign-in at all the service
     * stops unless a session runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started in the foreground must say so at once, even when it stops right away.
        startForeground(ID, notice())
        val s = pendingSignIn?.also { pendingSignIn = null } ?: Vault.loadForAutoSignIn(this)
        if (s == null) {
            if (!running) stopSelf()
            return START_STICKY
        }
        val signIn = s.copy(login = s.login.trim())
        val login = signIn.login
        val cur = current
        if (running && cur != null && cur.login.equals(login, ignoreCase = true) && cur.password == s.password) {
            return START_STICKY
        }
        stopCore()
        AppState.login = login
        AppState.signInError = null
        Blocks.load()
        Contacts.load()
        MissedCalls.load()
        var h = 0L
        var signedIn = false
        // Events come on the core's thread; they run on the main thread after h is set, and
        // those of an older session (handle changed) are dropped.
        h = Core.nativeStart(login, s.password) { kind, detail ->
            main.post {
                if (h == 0L || AppState.handle != h) return@post
                val first = kind == "state" && detail.startsWith("Online") && !signedIn
                if (first) {
                    signedIn = true
                    AppState.signedIn = true
                    Vault.save(this, signIn)
                    runCatching { JSONObject(Core.nativeQuery(h, 4, null)).optString("host") }
                        .getOrNull()?.takeIf { it.isNotBlank() }?.let { Docs.host = it }
                }
                if (kind == "call") CallManager.onEvent(detail) else AppState.onCoreEvent(kind, detail)
                // The core says "chat list" only when something changes: pull the first list now.
                if (first) AppState.refreshList()
                if (kind == "state") getSystemService(NotificationManager::class.java).notify(ID, notice())
                if (kind == "signin-failed" || kind == "session-expired") {
                    // The stored sign-in no longer works: don't try it by itself again.
                    Vault.signedOut(this)
                    stopCore()
                    AppState.online = false
                    AppState.connection = "Not signed in"
                    stopSelf()
                }
            }
        }
        AppState.handle = h
        current = signIn
        running = true
        Diag.event("session", "started")
        return START_STICKY
    }

    /** Android ended the service (or the process goes): end the session, keep what was learned. */
    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    /** The ongoing, quiet notice a foreground service must show: the connection in plain words. */
    private fun notice(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("service", "Staying connected", NotificationManager.IMPORTANCE_LOW),
        )
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "service")
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(AppState.connection)
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
    }
}

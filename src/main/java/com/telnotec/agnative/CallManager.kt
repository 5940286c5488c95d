/*
 * Runs the app's calls as self-managed telecom calls and keeps their state in CallUi for the call
 * screen. call places an outgoing call through TelecomManager, which asks AgConnectionService for
 * a connection, which then calls startOutgoing to hand the call to the core (command 30). The
 * core's "call" events arrive in onEvent: they move the call through its phases, ring an incoming
 * call through telecom (or refuse it at once when the caller is blocked or a call is already on),
 * and end the call, keeping an unanswered one in MissedCalls with a missed-call notification. A call
 * the core ends shows why on the call screen for a moment (CallPhase.Ended). The call screen's
 * buttons come back here as core commands 31 to 34.
 *
 * Notifications: channel "calls" rings an incoming call (full-screen intent to CallActivity,
 * actions "Answer" and "Decline"); channel "missed" tells of a missed call (tap opens the Calls
 * tab through MainActivity's extra "tab" = 1, action "Call back" dials through its extras
 * "callback", "callbackName" and "callbackKey", the key that shows the intent is the app's own).
 */
package com.telnotec.agnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.UUID

object CallManager {
    /** The ringing call's notification; one call rings at a time, so one fixed id serves. */
    private const val RING_ID = 0x0CA11
    /**
     * PendingIntent request codes. Two PendingIntents for the same component whose intents differ
     * only in extras are one PendingIntent to Android, so each kind needs its own code: with one
     * code the missed-call tap and its "Call back" would share extras.
     */
    private const val CODE_SCREEN = 1
    private const val CODE_ANSWER = 2
    private const val CODE_DECLINE = 3
    private const val CODE_MISSED = 4

    private lateinit var app: Context
    private lateinit var account: PhoneAccountHandle

    /** True while MainActivity or CallActivity is in front; a ringing call then opens its screen itself. */
    @Volatile var appVisible = false

    /**
     * The call on now, or null when there is none; CallActivity finishes when it becomes null. A
     * call in the Ended phase is only still on screen: it is no longer on.
     */
    var ui by mutableStateOf<CallUi?>(null)
        private set

    /** The telecom connection of the call on now, set by AgConnectionService when telecom creates it. */
    @Volatile var connection: Connection? = null

    /**
     * Marks a "Call back" as the app's own: MainActivity is exported, so any app could send it a
     * "callback" extra, and only an intent carrying this key dials. Kept in the preferences, so a
     * missed-call notice from before the process was killed still calls back.
     */
    val callbackKey: String by lazy {
        val p = app.getSharedPreferences("agnative", Context.MODE_PRIVATE)
        p.getString("callback_key", null) ?: UUID.randomUUID().toString().also { p.edit().putString("callback_key", it).apply() }
    }

    /**
     * Keeps the application context, registers the phone account that routes calls through
     * AgConnectionService, and listens for the ringing notification's "Decline". Self-managed
     * means the app draws its own call screen, and telecom still knows the call is on (other
     * apps' audio yields, a cellular call can hold it).
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        account = PhoneAccountHandle(ComponentName(app, AgConnectionService::class.java), "ag")
        telecom().registerPhoneAccount(
            PhoneAccount.builder(account, app.getString(R.string.app_name))
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                        PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING,
                )
                .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_SIP))
                .build(),
        )
        // A receiver registered here rather than in the manifest: it lives as long as the
        // process, which a ringing call keeps alive, and no other app can send it.
        ContextCompat.registerReceiver(
            app,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { decline() }
            },
            IntentFilter(declineAction()),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Calls a member (target: nick, login or extension). Ignored while a call is on. Telecom asks
     * AgConnectionService for the connection, and that calls startOutgoing. When telecom refuses
     * the request outright (SecurityException: no account, no permission), the call still goes
     * out, only without telecom's help.
     */
    fun call(target: String, name: String, video: Boolean = false) {
        if (busy()) return
        ui = CallUi(
            null, name.ifBlank { target }, target, outgoing = true, video = video,
            phase = CallPhase.Calling, withVideo = video, cameraOn = video,
        )
        Contacts.touch(target)
        Contacts.touch(name)
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, videoState(video))
        }
        try {
            telecom().placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, target, null), extras)
        } catch (_: SecurityException) {
            startOutgoing()
        }
        app.startActivity(Intent(app, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Hands the outgoing call to the core ("target\nvideo"); its "calling" event brings the id.
     * Without a session the call cannot go anywhere, so it ends at once instead of hanging on
     * "Calling…".
     */
    fun startOutgoing() {
        val u = ui ?: return
        if (AppState.handle != 0L) Core.nativeCommand(AppState.handle, 30, "${u.number}\n${flag(u.video)}")
        else end(DisconnectCause.ERROR)
    }

    /**
     * One "call" event from the core, fields split by tabs, the call id second. Events for an id
     * other than the call on now are dropped, e.g. the "ended … declined" that follows refusing a
     * blocked caller. "media" (the other side's mute and camera) changes nothing here: the
     * device's media engine follows it.
     *
     * A "calling" that no outgoing call is waiting for belongs to a call hung up before the core
     * answered with its id, so that call is hung up now: calling and hanging up at once must not
     * leave the other member's phone ringing.
     */
    fun onEvent(detail: String) {
        val p = detail.split('\t')
        val id = p.getOrNull(1) ?: return
        val u = ui
        when (p[0]) {
            "calling" -> if (u != null && u.outgoing && u.id == null) {
                // The core's nick and extension replace what was dialled, e.g. "201" becomes Ann.
                ui = u.copy(
                    id = id,
                    name = p.getOrNull(2)?.ifBlank { null } ?: u.name,
                    number = p.getOrNull(3)?.ifBlank { null } ?: u.number,
                )
            } else command(33, id)
            "ringing" -> if (u?.id == id && u.phase == CallPhase.Calling) ui = u.copy(phase = CallPhase.Ringing)
            "incoming" -> incoming(id, p.getOrElse(2) { "" }, p.getOrElse(3) { "" }, p.getOrNull(4) == "1")
            "connected" -> if (u?.id == id && u.phase != CallPhase.Connected) {
                ui = u.copy(phase = CallPhase.Connected, connectedAt = System.currentTimeMillis())
                connection?.setActive()
                nm().cancel(RING_ID)
            }
            "ended" -> if (u?.id == id) {
                // Still Incoming means never answered: the caller gave up or it rang 45 s.
                if (u.phase == CallPhase.Incoming) {
                    MissedCalls.add(u.name, u.number, u.video)
                    notifyMissed(u)
                    end(DisconnectCause.MISSED, p.getOrElse(2) { "" })
                } else end(DisconnectCause.REMOTE, p.getOrElse(2) { "" })
            }
        }
    }

    /**
     * A blocked caller (by name, or by an extension remembered for a blocked name) and a caller
     * meeting a call already on are declined at once: nothing rings and nothing is missed.
     * Otherwise telecom is told of the call; it creates the connection, which rings, and telecom
     * then calls onShowIncomingCallUi, which calls showIncomingUi. If telecom refuses outright,
     * the app rings by itself.
     */
    private fun incoming(id: String, name: String, ext: String, video: Boolean) {
        if (Blocks.isBlockedCall(name, ext) || busy()) {
            Diag.event("call", "incoming call refused")
            command(32, id)
            return
        }
        ui = CallUi(id, name, ext, outgoing = false, video = video, phase = CallPhase.Incoming)
        val extras = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_SIP, ext, null))
            putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, videoState(video))
        }
        try {
            telecom().addNewIncomingCall(account, extras)
        } catch (_: SecurityException) {
            showIncomingUi()
        }
    }

    /**
     * Rings the incoming call: a high-priority notification whose full-screen intent opens the
     * call screen over the lock screen. With the app in front Android shows only a heads-up
     * instead of the full-screen intent, so the call screen is opened directly.
     */
    fun showIncomingUi() {
        val u = ui ?: return
        if (u.phase != CallPhase.Incoming) return
        ring(u, quiet = false)
        if (appVisible) app.startActivity(Intent(app, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Answers the ringing call ("id\nvideo"); the core's "connected" then starts the timer. */
    fun answer(video: Boolean = false) {
        val u = ui ?: return
        // Telecom's onAnswer and the screen's button can both arrive: only the first one counts.
        if (u.phase != CallPhase.Incoming) return
        u.id?.let { command(31, "$it\n${flag(video)}") }
        ui = u.copy(phase = CallPhase.Connecting, withVideo = video, cameraOn = video)
        nm().cancel(RING_ID)
    }

    /** Refuses the ringing call for both sides; any later phase is hung up instead. */
    fun decline() {
        if (ui?.phase == CallPhase.Incoming) leave(32, DisconnectCause.REJECTED) else hangup()
    }

    /** Ends the call for both sides; a call still ringing here is declined instead. */
    fun hangup() {
        if (ui?.phase == CallPhase.Incoming) decline() else leave(33, DisconnectCause.LOCAL)
    }

    /** Stops the ringing sound (a volume key, telecom's onSilence) while the call keeps ringing on screen. */
    fun silence() {
        ui?.takeIf { it.phase == CallPhase.Incoming }?.let { ring(it, quiet = true) }
    }

    fun toggleMute() = media { it.copy(muted = !it.muted) }

    /** Routes the call's sound through telecom; the core has no part in it, so no command is sent. */
    @Suppress("DEPRECATION")
    fun toggleSpeaker() {
        val u = ui ?: return
        ui = u.copy(speaker = !u.speaker)
        connection?.setAudioRoute(if (u.speaker) CallAudioState.ROUTE_EARPIECE else CallAudioState.ROUTE_SPEAKER)
    }

    /** Turning the camera on makes the call a video call from our side too. */
    fun toggleCamera() = media { it.copy(cameraOn = !it.cameraOn, withVideo = it.withVideo || !it.cameraOn) }

    fun flipCamera() = media { it.copy(frontCamera = !it.frontCamera) }

    /**
     * Applies a change to the call's media settings and tells the core all of them at once
     * ("id\nmuted\ncameraOn\nfront"), e.g. muting call "c7" with the back camera on sends "c7\n1\n1\n0".
     */
    private fun media(change: (CallUi) -> CallUi) {
        val u = change(ui ?: return)
        ui = u
        u.id?.let { command(34, "$it\n${flag(u.muted)}\n${flag(u.cameraOn)}\n${flag(u.frontCamera)}") }
    }

    private fun leave(kind: Int, cause: Int) {
        ui?.id?.let { command(kind, it) }
        end(cause)
    }

    /** A call is on (ringing, placing or talking); an ended one still on screen is not. */
    private fun busy() = ui.let { it != null && it.phase != CallPhase.Ended }

    /**
     * Ends the call on this phone: telecom learns why, the ringing notification goes, and ui
     * becomes null, which closes the call screen. With the core's reason (e.g. "declined") the
     * screen first shows "Call ended: declined" for two seconds; a newer call in the meantime is
     * left alone. The connection is cleared before it is disconnected so nothing reached through
     * it can end the call a second time.
     */
    private fun end(cause: Int, reason: String? = null) {
        val c = connection
        connection = null
        c?.setDisconnected(DisconnectCause(cause))
        c?.destroy()
        nm().cancel(RING_ID)
        val over = reason?.let { ui?.copy(phase = CallPhase.Ended, ended = it) }
        ui = over
        if (over != null) Handler(Looper.getMainLooper()).postDelayed({ if (ui === over) ui = null }, 2000)
    }

    /**
     * Posts (or re-posts, quiet) the ringing notification. It rings with the phone's ringtone and
     * keeps ringing (insistent) until answered, declined or silenced; re-posting quiet under the
     * same id stops the sound and keeps the notification.
     */
    private fun ring(u: CallUi, quiet: Boolean) {
        val nm = nm()
        nm.createNotificationChannel(
            NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
        val screen = Intent(app, CallActivity::class.java)
        val open = activity(CODE_SCREEN, screen)
        val n = NotificationCompat.Builder(app, "calls")
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setContentTitle(u.name)
            .setContentText(if (u.video) "Incoming video call" else "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setSilent(quiet)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, "Answer", activity(CODE_ANSWER, Intent(screen).putExtra("answer", true)))
            .addAction(
                0, "Decline",
                PendingIntent.getBroadcast(
                    app, CODE_DECLINE, Intent(declineAction()).setPackage(app.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        if (!quiet) n.flags = n.flags or Notification.FLAG_INSISTENT
        nm.notify(RING_ID, n)
    }

    /**
     * One notification per missed call, so each keeps its own "Call back". Its id, also the
     * request code of its "Call back", comes from the clock: two missed calls never share one,
     * whereas the tap, the same for all (open the Calls tab), shares CODE_MISSED.
     * MissedCalls.seen clears them all by channel when the Calls tab opens.
     */
    private fun notifyMissed(u: CallUi) {
        val nm = nm()
        nm.createNotificationChannel(NotificationChannel("missed", "Missed calls", NotificationManager.IMPORTANCE_DEFAULT))
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val main = Intent(app, MainActivity::class.java)
        val n = NotificationCompat.Builder(app, "missed")
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .setContentTitle(if (u.video) "Missed video call" else "Missed call")
            .setContentText(u.name)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(activity(CODE_MISSED, Intent(main).putExtra("tab", 1)))
            .addAction(
                0, "Call back",
                activity(id, Intent(main).putExtra("callback", u.number).putExtra("callbackName", u.name)
                    .putExtra("callbackKey", callbackKey)),
            )
            .build()
        nm.notify(id, n)
    }

    private fun activity(code: Int, i: Intent): PendingIntent =
        PendingIntent.getActivity(app, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun declineAction() = app.packageName + ".DECLINE_CALL"

    private fun command(kind: Int, arg: String) {
        if (AppState.handle != 0L) Core.nativeCommand(AppState.handle, kind, arg)
    }

    private fun flag(on: Boolean) = if (on) "1" else "0"

    private fun videoState(video: Boolean) = if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY

    private fun telecom() = app.getSystemService(TelecomManager::class.java)

    private fun nm() = app.getSystemService(NotificationManager::class.java)
}

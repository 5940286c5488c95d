/*
 * Turns an install session's result broadcast into a status line through Updates.setStatus.
 * Success reports the new version. A pending confirmation either opens Android's confirm screen at
 * once or wraps it in a notification. Any other status reports Android's message.
 */
package com.telnotec.agnative

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/// Receives the outcome of an install session and updates the status to
/// say what actually happened. If Android needs the user's confirming tap,
/// the prompt is brought up when the app is open on screen, otherwise it is
/// posted as a READY notification (tap it to finish).
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val version = i.getStringExtra("version") ?: ""
        // A missing status defaults to failure, so such an intent falls to the last branch.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Updates.setStatus("Updated to $version.")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists only from API 33, so older versions use the
                // deprecated untyped form.
                val confirm =
                    if (Build.VERSION.SDK_INT >= 33) {
                        i.getParcelableExtra(
                            Intent.EXTRA_INTENT, Intent::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                // With no confirm intent there is nothing to show, and the status stays as it was.
                if (confirm == null) return
                // A receiver has no activity task of its own, so the confirm screen needs a new
                // one.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (CallManager.appVisible) {
                    ctx.startActivity(confirm)
                } else {
                    // With a fixed request code and FLAG_UPDATE_CURRENT, a later prompt replaces
                    // the extras of an earlier pending one.
                    val pending = PendingIntent.getActivity(
                        ctx, 1, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE,
                    )
                    Updates.notify(
                        ctx, "AG-Chats $version is ready",
                        "Tap to finish updating.", pending
                    )
                }
                Updates.setStatus("Version $version: confirm on Android's screen to finish.")
            }
            else -> {
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Updates.setStatus("Version $version was not installed: ${msg ?: "Android said no"}.")
            }
        }
    }
}

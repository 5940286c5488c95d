/*
 * Runs after this package is replaced, but only when the self_update preference is set. It clears
 * that flag and restarts ChatService in the foreground, or posts a sign-in notice when Vault has
 * nothing stored.
 */
package com.telnotec.agnative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * After this app's package is replaced, bring the chat service back so
 * updating doesn't silently cost you being callable. Only acts when the
 * update was initiated here (the `self_update` flag).
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("self_update", false)) return
        // Clearing the flag first means a later replacement made elsewhere is ignored.
        prefs.edit().putBoolean("self_update", false).apply()
        if (!Vault.has(ctx)) {
            // Without a stored vault the service can't start; ask the user to sign in.
            Updates.notify(
                ctx, "AG-Chats was updated",
                "Open AG-Chats to sign in again, so calls and messages reach you.", null
            )
            return
        }
        try {
            ctx.startForegroundService(Intent(ctx, ChatService::class.java))
        } catch (_: Exception) {
        }
    }
}

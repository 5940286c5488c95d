/*
 * The app's Application: start-up wiring that every component relies on before its first call.
 * It turns on diagnostics and the bench log, hands the one shared preferences file to the state
 * objects, and gives the objects that need a Context the application context.
 */
package com.telnotec.agnative

import android.app.Application

/**
 * Open so a test-only subclass (named by Robolectric's `application=` key) can install the
 * phone's stand-ins before or after this wiring.
 */
open class AgApplication : Application() {
    /**
     * Order matters: prefs must be set before anything loads (a null prefs silently reads and
     * writes nothing), and BenchLog must exist before Diag has anything to report.
     */
    override fun onCreate() {
        super.onCreate()
        Diag.install()
        BenchLog(this)
        val prefs = getSharedPreferences("agnative", MODE_PRIVATE)
        AppState.prefs = prefs
        Avatars.prefs = prefs
        Blocks.prefs = prefs
        Contacts.prefs = prefs
        MissedCalls.prefs = prefs
        Avatars.init(this)
        Contacts.init(this)
        Notify.init(this)
        CallManager.init(this)
    }
}

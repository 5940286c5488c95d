/*
 * Exposes an account authenticator through a bound service. When the system binds, onBind returns
 * the binder of an AbstractAccountAuthenticator that is built lazily, and every account request
 * goes to that one object.
 */
package com.telnotec.agnative

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Intent
import android.os.Bundle

/** No-op authenticator; every request returns null. */
class AgAuthenticatorService : Service() {
    /**
     * The authenticator is built on the first bind and reused for every later bind. Laziness
     * defers construction until the Service context passed as this is ready.
     */
    private val auth by lazy {
        object : AbstractAccountAuthenticator(this) {
            override fun editProperties(r: AccountAuthenticatorResponse?, t: String?) = null
            override fun addAccount(r: AccountAuthenticatorResponse?, t: String?, tok: String?, f: Array<out String>?, o: Bundle?) = null
            override fun confirmCredentials(r: AccountAuthenticatorResponse?, a: Account?, o: Bundle?) = null
            override fun getAuthToken(r: AccountAuthenticatorResponse?, a: Account?, tok: String?, o: Bundle?) = null
            override fun getAuthTokenLabel(t: String?) = null
            override fun updateCredentials(r: AccountAuthenticatorResponse?, a: Account?, tok: String?, o: Bundle?) = null
            override fun hasFeatures(r: AccountAuthenticatorResponse?, a: Account?, f: Array<out String>?) = null
        }
    }
    override fun onBind(intent: Intent?) = auth.iBinder
}

/*
 * Zero-argument callback that rejects the held invite by passing false to Docs.answer.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs

class DeclineInviteAction(private val inv: Docs.Invite) : () -> Unit {
    override fun invoke() {
        Docs.answer(inv, false)
    }
}

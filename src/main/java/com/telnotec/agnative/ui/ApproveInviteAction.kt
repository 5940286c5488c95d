/*
 * Zero-argument callback that accepts the held invite by passing true to Docs.answer.
 */
package com.telnotec.agnative.ui

import com.telnotec.agnative.Docs

class ApproveInviteAction(private val inv: Docs.Invite) : () -> Unit {
    override fun invoke() {
        Docs.answer(inv, true)
    }
}

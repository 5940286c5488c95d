/*
 * Checks sign-in: the button stays off without a name, Core refuses a wrong password, and the
 * right one reaches the chat screens.
 */
package com.telnotec.agnative

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-in job from MainActivity. */
class SignInTest : AppTest() {
    @Test fun emptyNameKeepsTheButtonOffAWrongPasswordIsRefusedTheRightOneConnects() {
        // Only field 1 gets text, so the name stays empty.
        type(1, "ann-secret")
        node("Sign in").assertIsNotEnabled()
        signIn("ann", "wrong")
        assertTrue(shows("That name and password did not work."))
        signIn("ann", "ann-secret")
        assertTrue(shows("Connected"))
        assertTrue(shows("Welcome"))
        assertFalse(shows("Sign in with your chat name and password"))
    }
}

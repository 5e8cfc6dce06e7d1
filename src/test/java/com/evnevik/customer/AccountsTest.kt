/*
 * Checks signing in, creating an account and signing out in two ways: some tests launch the app
 * and drive its screens through the compose rule, others call LoginRequestRunner or
 * registerAccount directly with plain state holders and read those holders afterwards. Each test
 * first scripts the local server's answer for the endpoint, then acts, then checks the request
 * body Backend recorded and what the session store now holds. The fields are the holders the
 * direct calls write into; JUnit builds a new instance for each test, so they start fresh every
 * time.
 */
package com.evnevik.customer

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountsTest : AppTest() {
    private val message = state("")
    private val isLoggingIn = state(true)
    private var loggedIn = false

    /**
     * Runs the login outside any screen with a fixed email and the given password; runBlocking
     * returns only once the request has finished, so the caller can assert at once, and the
     * success callback does nothing but set loggedIn.
     */
    private fun logInWith(password: String) = runBlocking {
        LoginRequestRunner("ann@example.com", session, { loggedIn = true }, state(password), message, isLoggingIn).run()
    }

    @Test
    fun startsOnTheLoggedOutScreen() {
        start()
        rule.onNodeWithText("Log in").assertExists()
        rule.onNodeWithText("Create account").assertExists()
    }

    @Test
    fun loggingInSavesTheSessionAndOpensHome() {
        Backend.answer("login.php", """{"ok":true,"token":"t-9","user":{"id":7,"name":"Ann Rider","email":"ann@example.com"}}""")
        start()
        // The email is typed with spaces around it, yet the body check below expects it trimmed,
        // while the password must arrive exactly as typed.
        type("Email", "  ann@example.com ")
        type("Password", "secret-1")
        click("Log in")
        waitText("Hello Ann Rider")
        assertEquals("t-9", session.getToken())
        assertEquals(7, session.getUserId())
        val body = Backend.json("login.php")
        assertEquals("ann@example.com", body.getString("email"))
        assertEquals("secret-1", body.getString("password"))
    }

    @Test
    fun creatingAnAccountShowsTheMessageAndClearsTheForm() {
        Backend.answer("register.php", """{"ok":true,"message":"Check your inbox."}""")
        start()
        type("Full name", " Ann Rider ")
        type("Phone", "07700 900111")
        type("Email address", "ann@example.com")
        // onNode fails unless exactly one toggleable node matches, so this is the form's only
        // switch or tick box.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Create account")
        waitText("Check your inbox.")
        // After a success the tick box is expected to be off again and the typed name gone from
        // the screen.
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("Ann Rider", substring = true).assertDoesNotExist()
        val body = Backend.json("register.php")
        assertEquals("Ann Rider", body.getString("full_name"))
        assertEquals("07700 900111", body.getString("phone"))
    }

    @Test
    fun loggingOutClearsTheSession() {
        logIn()
        // A tracking id of 0 means no journey, so the start lands on the home greeting rather than
        // on tracking.
        session.saveTrackingBookingId(0)
        start()
        waitText("Hello Demo Customer")
        click("Log out")
        waitText("New customer")
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun anOkLoginWithoutTokenOrUserSavesNothing() {
        // Two bad answers in turn, a blank token and then a null user; only the second message is
        // checked, but neither may store a session or call the success callback.
        Backend.answer("login.php", """{"ok":true,"token":"","user":{"id":7,"name":"Ann","email":"a@b.c"}}""")
        logInWith("pw")
        Backend.answer("login.php", """{"ok":true,"token":"t-1","user":null}""")
        logInWith("pw")
        assertEquals("Login response missing token or user.", message.value)
        assertFalse(session.isLoggedIn() || loggedIn)
    }

    @Test
    fun refusedAndFailedLoginsShowTheirMessagesAndClearTheBusyFlag() {
        Backend.answer("login.php", """{"ok":false,"error":"Incorrect email or password."}""")
        logInWith("wrong")
        assertEquals("Incorrect email or password.", message.value)
        assertFalse(isLoggingIn.value)
        // Set back to busy so the next assertion proves that the connection failure path clears
        // the flag too, not just the refusal.
        isLoggingIn.value = true
        Backend.fail("login.php")
        logInWith("pw")
        assertTrue(message.value.startsWith("Connection error:"))
        assertFalse(isLoggingIn.value || loggedIn)
    }

    @Test
    fun aRefusedRegistrationKeepsTheInput() = runBlocking {
        Backend.answer("register.php", """{"ok":false,"error":"An account with this email address already exists."}""")
        val name = state("Ann")
        val agree = state(true)
        val busy = state(true)
        registerAccount(name, state("0770"), state("ann@example.com"), message, agree, busy)
        assertEquals("An account with this email address already exists.", message.value)
        assertEquals("Ann", name.value)
        assertTrue(agree.value)
        assertFalse(busy.value)
    }
}

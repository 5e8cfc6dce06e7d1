/*
 * Checks the profile screen and the password change, through the app opened at its profile page
 * and through direct calls to saveProfile and changePassword. profileScreen() logs in and scripts
 * a profile whose vehicle type arrives padded and in lowercase, and the save test shows how the
 * screen sends it back. The direct tests share one busy flag and the password holders kept as
 * fields, and they check that refusals leave the input as it was.
 */
package com.evnevik.customer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest : AppTest() {
    private val fullName = state("Ann")
    private val passwordMessage = state("")
    private val current = state("old-pass-1")
    private val busy = state(true)

    /**
     * Only the full name holds text; the other text fields are passed empty.
     */
    private fun save(message: androidx.compose.runtime.MutableState<String>) = runBlocking {
        saveProfile(session, fullName, state(""), state(""), state(""), state(""), 1, message, busy)
    }

    private fun change() = runBlocking {
        // New and confirm passwords match here, unlike in the screen test below.
        changePassword(session, passwordMessage, current, state("new-pass-1"), state("new-pass-1"), state(true), state(""), busy)
    }

    private fun profileScreen() {
        logIn()
        // The vehicle type " sedan " arrives padded and in lowercase; the save below is expected
        // to send it as SEDAN, with the 3 default passengers unchanged.
        Backend.answer("profile.php", """{"ok":true,"bookable_vehicle_types":["SEDAN","MPV"],"user":{"id":1,
            "full_name":"Demo Customer","email":"demo@example.com","phone":"0770","company_name":"Demo Ltd",
            "preferred_vehicle_type":" sedan ","default_passengers":3}}""")
        start()
        click("Profile")
        waitText("Email: demo@example.com")
    }

    @Test
    fun theProfileLoadsAndASaveSendsTrimmedValuesAndRenamesTheSession() {
        Backend.answer("profile_update.php", """{"ok":true,"message":"Profile saved."}""")
        profileScreen()
        rule.onNodeWithText("Demo Ltd").assertExists()
        type("Full name", "  Ann Rider ")
        click("Save profile")
        waitText("Profile saved.")
        val body = Backend.json("profile_update.php")
        assertEquals("Ann Rider", body.getString("full_name"))
        assertEquals("SEDAN", body.getString("preferred_vehicle_type"))
        assertEquals(3, body.getInt("default_passengers"))
        assertEquals("Bearer tok-1", Backend.sent("profile_update.php").last().getHeader("Authorization"))
        // A successful save also renames the stored session to the trimmed name.
        assertEquals("Ann Rider", session.getName())
    }

    @Test
    fun aPasswordChangeSendsTheThreeFieldsAndClosesTheDialog() {
        Backend.answer("change_password.php", """{"ok":true,"message":"Password changed."}""")
        profileScreen()
        click("Change password")
        type("Current password", "old-pass-1")
        type("New password", "new-pass-1")
        // The confirmation differs from the new password, yet all three values are expected to
        // reach the server as typed.
        type("Confirm new password", "new-pass-2")
        rule.onNodeWithText("Change").performClick()
        // The text shown is the app's own, not the server's message, and the dialog's fields are
        // gone afterwards.
        waitText("Password changed successfully.")
        rule.onNodeWithText("Current password").assertDoesNotExist()
        val body = Backend.json("change_password.php")
        assertEquals("old-pass-1", body.getString("current_password"))
        assertEquals("new-pass-1", body.getString("new_password"))
        assertEquals("new-pass-2", body.getString("confirm_password"))
    }

    @Test
    fun refusedSavesAndChangesShowTheServersErrorAndKeepTheInput() {
        logIn()
        val message = state("")
        Backend.answer("profile_update.php", """{"ok":false,"error":"Full name is required."}""")
        save(message)
        assertEquals("Full name is required.", message.value)
        assertEquals("Ann", fullName.value)
        Backend.answer("change_password.php", """{"ok":false,"error":"Current password is incorrect."}""")
        change()
        assertEquals("Current password is incorrect.", passwordMessage.value)
        // A 400 answer without error text shows the status and the raw body.
        Backend.answer("change_password.php", """{"ok":false}""", 400)
        change()
        assertEquals("Could not change password. HTTP 400 {\"ok\":false}", passwordMessage.value)
        assertEquals("old-pass-1", current.value)
        assertFalse(busy.value)
    }

    @Test
    fun withoutASessionNothingIsSent() {
        val message = state("")
        save(message)
        change()
        assertEquals("Not logged in.", message.value)
        assertEquals("Not logged in.", passwordMessage.value)
        assertFalse(busy.value)
        assertTrue(Backend.requests.isEmpty())
    }
}

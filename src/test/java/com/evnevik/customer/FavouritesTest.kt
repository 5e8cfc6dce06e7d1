/*
 * Checks saving and deleting favourite places, once through the favourites screen and once by
 * calling saveFavouritePlace and deleteFavouritePlace directly. favourites() scripts a list
 * endpoint whose answer switches from the single home place to a given list once any save or
 * delete request has been recorded, so the reload after a change shows the new list. The direct
 * calls run their work on an Unconfined scope, which starts coroutines on the calling thread, and
 * write into the state holders kept as fields.
 */
package com.evnevik.customer

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evnevik.customer.models.FavouritePlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FavouritesTest : AppTest() {
    private val home = """{"id":1,"label":"Home","address":"12 Mill Road","sort_order":0}"""
    private val message = state("")
    private val saving = state(true)
    /**
     * The same place as the home JSON, with deleting set to its id 1 so the test can see it
     * cleared.
     */
    private val places = state(listOf(FavouritePlace(1, "Home", "12 Mill Road", null, null, null, 0)))
    private val deleting = state<Int?>(1)
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** The favourites screen, whose list is [home] until a save or delete changes it to [after]. */
    private fun favourites(after: String) {
        logIn()
        Backend.answerWith("favourite_places.php") {
            // Backend records each request before routing it, so the reload that follows a save or
            // delete already counts it.
            val changed = Backend.sent("favourite_place_save.php").size + Backend.sent("favourite_place_delete.php").size > 0
            """{"ok":true,"places":[${if (changed) after else home}]}"""
        }
        start()
        click("Favourites")
        waitText("12 Mill Road")
    }

    private fun saveTyped() = runBlocking {
        saveFavouritePlace(session, message, saving, state("Gym"), state("Hills Road"), state(""), places, scope)
    }

    @Test
    fun savingSendsThePlaceAndReloadsTheList() {
        Backend.answer("favourite_place_save.php", """{"ok":true,"message":"Favourite place saved.","id":2}""")
        Backend.answer("places_autocomplete.php", """{"ok":true,"predictions":[{"description":"Fitzwilliam Museum","place_id":"seed_museum"}]}""")
        favourites("$home,{\"id\":2,\"label\":\"Museum\",\"address\":\"Fitzwilliam Museum\",\"sort_order\":1}")
        type("Label", " Museum ")
        type("Address", "fitz")
        // Advances the test clock by 600 ms so the typed address can bring up its suggestion.
        rule.mainClock.advanceTimeBy(600)
        waitText("Fitzwilliam Museum")
        click("Fitzwilliam Museum")
        click("Save place")
        waitText("Favourite place saved.")
        waitText("Museum")
        val body = Backend.json("favourite_place_save.php")
        assertEquals("Museum", body.getString("label"))
        assertEquals("seed_museum", body.getString("place_id"))
        // One place already sits at sort order 0, and the new one is expected at display order 1.
        assertEquals(1, body.getInt("display_order"))
        // One load when the screen opens and one after the save.
        assertEquals(2, Backend.sent("favourite_places.php").size)
    }

    @Test
    fun deletingSendsTheIdAndReloadsTheList() {
        Backend.answer("favourite_place_delete.php", """{"ok":true,"message":"Favourite place deleted."}""")
        favourites("")
        click("Delete")
        waitText("Favourite place deleted.")
        rule.waitUntil(5000) { rule.onAllNodesWithText("12 Mill Road").fetchSemanticsNodes().isEmpty() }
        assertEquals(2, Backend.sent("favourite_places.php").size)
        assertEquals(1, Backend.json("favourite_place_delete.php").getInt("id"))
    }

    @Test
    fun answersWithoutOkAreFailures() = runBlocking {
        logIn()
        Backend.answer("favourite_place_save.php", """{"message":"saved?"}""")
        saveTyped()
        // A 200 answer without ok still counts as a failure; this message ends after the status
        // with nothing following, while the delete message below carries the body.
        assertEquals("Could not save favourite place. HTTP 200 ", message.value)
        Backend.answer("favourite_place_delete.php", """{"ok":false}""", 400)
        deleteFavouritePlace(session, places.value[0], message, scope, places, deleting)
        assertEquals("Could not delete favourite place. HTTP 400 {\"ok\":false}", message.value)
        assertNull(deleting.value)
        // Failures leave the list as it was, and no reload request is sent.
        assertTrue(Backend.sent("favourite_places.php").isEmpty())
    }

    @Test
    fun withoutASessionNothingIsSentAndTheBusyStateClears() {
        // There is no logIn() here, so there is no session.
        saveTyped()
        assertEquals("Not logged in.", message.value)
        assertFalse(saving.value)
        assertTrue(Backend.requests.isEmpty())
    }
}

/*
 * Saves a new favourite place from the form fields and then refreshes the list. Label and address
 * are trimmed, a blank place id is sent as null, and coordinates are not sent. The new place's
 * display order is the current list size. On success the inputs are cleared and
 * loadFavouritePlaces reloads favouritePlaces using the passed scope. savingFavourite is cleared
 * on every exit.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.FavouritePlace
import com.evnevik.customer.models.FavouritePlaceSaveRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import kotlinx.coroutines.CoroutineScope

suspend fun saveFavouritePlace(
    sessionManager: SessionManager,
    favouriteMessage: MutableState<String>,
    savingFavourite: MutableState<Boolean>,
    favLabel: MutableState<String>,
    favAddress: MutableState<String>,
    favPlaceId: MutableState<String>,
    favouritePlaces: MutableState<List<FavouritePlace>>,
    scope: CoroutineScope
) {
    try {
        val token = sessionManager.getToken()

        if (token.isBlank()) {
            favouriteMessage.value = "Not logged in."
            savingFavourite.value = false
            return
        }

        val response = NetworkModule.apiService.saveFavouritePlace(
            authorization = "Bearer $token",
            request = FavouritePlaceSaveRequest(
                label = favLabel.value.trim(),
                address = favAddress.value.trim(),
                place_id = favPlaceId.value.ifBlank { null },
                latitude = null,
                longitude = null,
                display_order = favouritePlaces.value.size
            )
        )

        val body = response.body()

        if (response.isSuccessful && body != null && body.ok) {
            favLabel.value = ""
            favAddress.value = ""
            favPlaceId.value = ""
            favouriteMessage.value = body.message ?: "Favourite place saved."
            // The list is rebuilt from the server rather than appended to locally.
            loadFavouritePlaces(scope, sessionManager, favouriteMessage, favouritePlaces)
        } else {
            val errorText = response.errorBody()?.string().orEmpty()

            favouriteMessage.value =
                body?.error ?: "Could not save favourite place. HTTP ${response.code()} $errorText"
        }
    } catch (e: Exception) {
        // The exception class name is included, so errors with null messages still show something.
        favouriteMessage.value = "Save error: ${e::class.simpleName}: ${e.message}"
    } finally {
        // This also runs after the blank-token return, where the flag was already set false.
        savingFavourite.value = false
    }
}

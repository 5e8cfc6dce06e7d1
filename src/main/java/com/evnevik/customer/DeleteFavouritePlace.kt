/*
 * Deletes one saved favourite place through the customer API and reports the outcome in a Compose
 * state string. It reads the stored token, sends a bearer-authenticated delete request carrying
 * the place id, and on success refreshes the list through loadFavouritePlaces. Failures and
 * exceptions become user-facing messages. The finally block clears deletingFavouriteId on every
 * path, including the early return when no token is stored.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState

import com.evnevik.customer.models.FavouritePlace
import com.evnevik.customer.models.FavouritePlaceDeleteRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

import kotlinx.coroutines.CoroutineScope

suspend fun deleteFavouritePlace(
    sessionManager: SessionManager,
    place: FavouritePlace,
    favouriteMessage: MutableState<String>,
    scope: CoroutineScope,
    favouritePlaces: MutableState<List<FavouritePlace>>,
    deletingFavouriteId: MutableState<Int?>
) {
    try {
        val token = sessionManager.getToken()

        if (token.isBlank()) {
            favouriteMessage.value = "Not logged in."
            return
        }

        val response = NetworkModule.apiService.deleteFavouritePlace(
            "Bearer $token",
            FavouritePlaceDeleteRequest(id = place.id)
        )

        val body = response.body()

        // Success needs both a 2xx status and ok == true in the body, so a 2xx reply with ok false
        // or no body falls to the error branch.
        if (response.isSuccessful && body?.ok == true) {
            favouriteMessage.value = body.message ?: "Favourite place deleted."
            // The list is reloaded through loadFavouritePlaces instead of removing the item from
            // favouritePlaces locally.
            loadFavouritePlaces(
                scope = scope,
                sessionManager = sessionManager,
                favouriteMessage = favouriteMessage,
                favouritePlaces = favouritePlaces
            )
        } else {
            // The fallback text adds the status code and raw error body, for example "HTTP 404 "
            // followed by whatever the server returned.
            val errorBody = response.errorBody()?.string().orEmpty()

            favouriteMessage.value =
                body?.error ?: "Could not delete favourite place. HTTP ${response.code()} $errorBody"
        }

    } catch (e: Exception) {
        favouriteMessage.value = "Delete error: ${e::class.simpleName}: ${e.message}"
    } finally {
        deletingFavouriteId.value = null
    }
}

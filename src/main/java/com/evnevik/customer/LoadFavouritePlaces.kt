/*
 * Fetches the favourite places in the background, writing either the new list or a message into
 * the states it is given.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.FavouritePlace
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the customer's favourite places in [scope] and replaces [favouritePlaces] with the
 * server's list; failures are reported through favouriteMessage and keep the current list.
 */
fun loadFavouritePlaces(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    favouriteMessage: MutableState<String>,
    favouritePlaces: MutableState<List<FavouritePlace>>
) {
    scope.launch {
        try {
            val token = sessionManager.getToken()

            // A blank token skips the request and leaves the current list unchanged.
            if (token.isBlank()) {
                favouriteMessage.value = "Not logged in."
                return@launch
            }

            val response = NetworkModule.apiService.getFavouritePlaces("Bearer $token")
            val body = response.body()

            if (response.isSuccessful && body?.ok == true) {
                favouritePlaces.value = body.places
            } else {
                // Used only when the body has no error field; the raw error text is appended after
                // the HTTP code.
                val errorText = response.errorBody()?.string().orEmpty()

                favouriteMessage.value =
                    body?.error ?: "Could not load favourite places. HTTP ${response.code()} $errorText"
            }
        } catch (e: Exception) {
            // The exception's class name is included so connection and parsing failures can be
            // told apart.
            favouriteMessage.value = "Load error: ${e::class.simpleName}: ${e.message}"
        }
    }
}

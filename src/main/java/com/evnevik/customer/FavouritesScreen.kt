/*
 * Shows and edits the customer's favourite places. The list is fetched once when the screen first
 * composes and kept in one local state. That state is handed to the load, save and delete helpers
 * along with the shared message and this screen's coroutine scope. The add form uses the same
 * AddressField as the booking form, so a saved place can carry a chosen place id.
 */
package com.evnevik.customer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.evnevik.customer.models.FavouritePlace
import com.evnevik.customer.storage.SessionManager
import kotlinx.coroutines.launch

/** The customer's favourite places: the list, each with delete, and a form to add one. */
@Composable
fun FavouritesScreen(sessionManager: SessionManager) {
    val scope = rememberCoroutineScope()
    val favLabel = remember { mutableStateOf("") }
    val favAddress = remember { mutableStateOf("") }
    val favPlaceId = remember { mutableStateOf("") }
    val savingFavourite = remember { mutableStateOf(false) }
    val favouriteMessage = remember { mutableStateOf("") }
    val favouritePlaces = remember { mutableStateOf<List<FavouritePlace>>(emptyList()) }
    val deletingFavouriteId = remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so it runs once each time the screen is entered; loadFavouritePlaces launches
    // its own coroutine in scope and returns at once.
    LaunchedEffect(Unit) {
        loadFavouritePlaces(scope, sessionManager, favouriteMessage, favouritePlaces)
    }

    ScreenColumn {
        Text("Favourite places", style = MaterialTheme.typography.headlineSmall)
        favouritePlaces.value.forEach { place ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(place.label, fontWeight = FontWeight.Bold)
                    Text(place.address)
                }
                // Only one id is tracked, so only the row being deleted is disabled. Starting a
                // second delete moves the id and enables the first row's button again.
                TextButton(
                    onClick = {
                        deletingFavouriteId.value = place.id
                        scope.launch {
                            deleteFavouritePlace(
                                sessionManager, place, favouriteMessage, scope, favouritePlaces, deletingFavouriteId
                            )
                        }
                    },
                    enabled = deletingFavouriteId.value != place.id
                ) { Text("Delete") }
            }
        }
        Field("Label", favLabel)
        AddressField("Address", favAddress, favPlaceId)
        // The flag is set before the launch so a second tap cannot start another save. The flag
        // itself is passed to saveFavouritePlace, which is the only place that can reset it.
        Button(
            onClick = {
                savingFavourite.value = true
                scope.launch {
                    saveFavouritePlace(
                        sessionManager, favouriteMessage, savingFavourite, favLabel, favAddress, favPlaceId,
                        favouritePlaces, scope
                    )
                }
            },
            enabled = !savingFavourite.value
        ) { Text("Save place") }
        Message(favouriteMessage.value)
    }
}

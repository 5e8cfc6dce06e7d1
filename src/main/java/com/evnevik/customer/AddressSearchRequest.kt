/*
 * Runs one place-autocomplete lookup after a half-second pause and writes the result into shared
 * Compose state. Each instance keeps the id it was created with. When a newer query changes
 * searchRequestId, this instance stops quietly, either before or after its network call, and
 * leaves suggestions, error and loading to the newer request.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.PlacePrediction
import com.evnevik.customer.network.NetworkModule
import kotlinx.coroutines.delay

/**
 * Debounced place autocomplete. Uses [searchRequestId] so only the latest query applies.
 */
internal class AddressSearchRequest(
    private val requestId: Long,
    private val input: String,
    private val searchRequestId: MutableState<Long>,
    private val suggestions: MutableState<List<PlacePrediction>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run() {
        // This pause is the debounce. If another query changes searchRequestId during these 500
        // ms, no request is sent.
        delay(500)
        if (requestId != searchRequestId.value) return
        try {
            val response = NetworkModule.apiService.getPlaceAutocomplete(input)
            // The id is checked again because it can change while the call is in flight. A stale
            // response must not overwrite newer suggestions.
            if (requestId != searchRequestId.value) return
            val body = response.body()
            if (response.isSuccessful && body != null && body.ok) {
                suggestions.value = body.predictions
                error.value = ""
            } else {
                suggestions.value = emptyList()
                error.value = body?.error ?: "Could not load suggestions."
            }
        } catch (e: Exception) {
            if (requestId == searchRequestId.value) {
                suggestions.value = emptyList()
                error.value = "Connection error: ${e.message}"
            }
        } finally {
            // Only the request that is still current clears loading, so a superseded one cannot
            // end the newer search's loading state.
            if (requestId == searchRequestId.value) {
                loading.value = false
            }
        }
    }
}

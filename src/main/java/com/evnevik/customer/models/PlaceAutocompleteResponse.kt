package com.evnevik.customer.models

/**
 * Place autocomplete response from API
 */
data class PlaceAutocompleteResponse(
    val ok: Boolean,
    val predictions: List<PlacePrediction> = emptyList(),
    val error: String? = null
)

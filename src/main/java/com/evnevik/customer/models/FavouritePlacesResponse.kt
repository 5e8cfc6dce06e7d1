/*
 * Holds an ok flag, favourite places (empty by default) and optional error text.
 */
package com.evnevik.customer.models

data class FavouritePlacesResponse(
    val ok: Boolean,
    val places: List<FavouritePlace> = emptyList(),
    val error: String? = null,
)

/*
 * Holds a favourite place's label and address, with optional id, place reference and coordinates;
 * display order defaults to 0.
 */
package com.evnevik.customer.models

data class FavouritePlaceSaveRequest(
    val id: Int? = null,
    val label: String,
    val address: String,
    val place_id: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val display_order: Int = 0,
)

/*
 * Describes one saved place with label, address, optional coordinates and ordering.
 */
package com.evnevik.customer.models

data class FavouritePlace(
    val id: Int,
    val label: String,
    val address: String,
    val place_id: String?,
    val lat: Double?,
    val lng: Double?,
    val sort_order: Int
)

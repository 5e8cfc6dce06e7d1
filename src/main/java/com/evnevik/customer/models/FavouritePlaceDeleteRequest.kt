/*
 * Carries only the numeric id of the favourite place to remove.
 */
package com.evnevik.customer.models

data class FavouritePlaceDeleteRequest(
    val id: Int
)

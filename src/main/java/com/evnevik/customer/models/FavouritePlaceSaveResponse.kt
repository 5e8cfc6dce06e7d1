/*
 * Holds a save result: an ok flag with optional message, id and error.
 */
package com.evnevik.customer.models

data class FavouritePlaceSaveResponse(
    val ok: Boolean,
    val message: String? = null,
    val id: Int? = null,
    val error: String? = null,
)

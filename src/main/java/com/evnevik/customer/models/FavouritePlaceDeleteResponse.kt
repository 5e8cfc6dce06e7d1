/*
 * Reports a delete's success flag; message and error both default to null.
 */
package com.evnevik.customer.models

data class FavouritePlaceDeleteResponse(
    val ok: Boolean,
    val message: String? = null,
    val error: String? = null
)

/*
 * Holds one place suggestion: a description text and a place_id that may be null.
 */
package com.evnevik.customer.models

data class PlacePrediction(
    val description: String,
    val place_id: String?
)

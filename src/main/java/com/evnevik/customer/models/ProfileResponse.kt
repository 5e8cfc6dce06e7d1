/*
 * Profile reply with an ok flag, nullable vehicle type lists, an optional ProfileUser and error
 * text.
 */
package com.evnevik.customer.models

data class ProfileResponse(
    val ok: Boolean,
    val bookable_vehicle_types: List<String>?,
    val asap_vehicle_types: List<String>?,
    val user: ProfileUser?,
    val error: String?
)

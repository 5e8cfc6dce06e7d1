/*
 * Profile update payload in which every field is non-null, so callers must supply all five values.
 */
package com.evnevik.customer.models

data class ProfileUpdateRequest(
    val full_name: String,
    val phone: String,
    val company_name: String,
    val preferred_vehicle_type: String,
    val default_passengers: Int
)

/*
 * Profile record where only id is required; every other field, including default_passengers, is
 * nullable, so readers must handle missing values.
 */
package com.evnevik.customer.models

data class ProfileUser(
    val id: Int,
    val full_name: String?,
    val email: String?,
    val phone: String?,
    val company_name: String?,
    val home_address: String?,
    val work_address: String?,
    val preferred_vehicle_type: String?,
    val default_passengers: Int?
)

/*
 * Carries a registration: full name, phone and email, all non-null strings.
 */
package com.evnevik.customer.models

data class RegisterRequest(
    val full_name: String,
    val phone: String,
    val email: String
)

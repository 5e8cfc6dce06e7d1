package com.evnevik.customer.models

/**
 * The customer's login credentials, sent as the login request body.
 */
data class LoginRequest(
    val email: String,
    val password: String
)

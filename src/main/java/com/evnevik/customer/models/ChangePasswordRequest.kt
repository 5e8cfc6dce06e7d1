/*
 * Holds the current password, a new one and its confirmation for a password-change request.
 */
package com.evnevik.customer.models

data class ChangePasswordRequest(
    val current_password: String,
    val new_password: String,
    val confirm_password: String
)

/*
 * Result of a password change: an ok flag with optional message or error text.
 */
package com.evnevik.customer.models

data class ChangePasswordResponse(
    val ok: Boolean,
    val message: String?,
    val error: String?
)

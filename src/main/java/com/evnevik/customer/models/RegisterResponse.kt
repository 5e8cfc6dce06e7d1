/*
 * Wraps a registration result: an ok flag plus a nullable message and error.
 */
package com.evnevik.customer.models

data class RegisterResponse(
    val ok: Boolean,
    val message: String?,
    val error: String?
)

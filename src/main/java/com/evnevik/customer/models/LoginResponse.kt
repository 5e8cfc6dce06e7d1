/*
 * Holds a login call's result: success flag, nullable token, user and error text.
 */
package com.evnevik.customer.models

data class LoginResponse(
    val ok: Boolean,
    val token: String?,
    val user: LoginUser?,
    val error: String?
)

/*
 * Holds a user's numeric id, name and email, all non-null.
 */
package com.evnevik.customer.models

data class LoginUser(
    val id: Int,
    val name: String,
    val email: String
)

/*
 * Update reply with an ok flag plus a message and error text, either of which may be null.
 */
package com.evnevik.customer.models

data class ProfileUpdateResponse(
    val ok: Boolean,
    val message: String?,
    val error: String?
)

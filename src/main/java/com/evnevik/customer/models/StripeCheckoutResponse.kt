/*
 * Holds a checkout result: a success flag plus an optional reference, session id, URL and error.
 */
package com.evnevik.customer.models

data class StripeCheckoutResponse(
    val ok: Boolean,
    val checkout_reference: String?,
    val checkout_session_id: String?,
    val checkout_url: String?,
    val error: String?
)

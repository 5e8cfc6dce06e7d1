/*
 * Holds the server's answer after a payment is reported; every field except ok, including
 * booking_id, may be null.
 */
package com.evnevik.customer.models

data class StripePaymentSheetSuccessResponse(
    val ok: Boolean,
    val message: String?,
    val checkout_reference: String?,
    val payment_intent_id: String?,
    val booking_id: Int?,
    val error: String?
)

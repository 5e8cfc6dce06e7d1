/*
 * Pairs a checkout reference with a payment intent id; neither field can be null.
 */
package com.evnevik.customer.models

data class StripePaymentSheetSuccessRequest(
    val checkout_reference: String,
    val payment_intent_id: String
)

/*
 * Holds the server's reply for setting up a Stripe payment sheet, with money amounts kept as
 * strings rather than numbers.
 */
package com.evnevik.customer.models

/**
 * Every field except ok is nullable, so a reply carrying only ok and error still fits this type.
 */
data class StripePaymentSheetResponse(
    val ok: Boolean,
    val checkout_reference: String?,
    val payment_intent_id: String?,
    val payment_intent_client_secret: String?,
    val publishable_key: String?,
    val customer_id: String?,
    val ephemeral_key_secret: String?,
    val fare_gbp: String?,
    val authorization_gbp: String?,
    val waiting_reserve_minutes: Int?,
    val waiting_reserve_gbp: String?,
    val payment_flow: String?,
    val error: String?
)

/*
 * Reports a finished Stripe payment sheet to the server so it can confirm the booking, then turns
 * the reply into UI state. It sends the checkout reference and payment intent id held in
 * lastCheckoutReference and lastPaymentIntentId, which startStripePaymentSheet fills on success.
 * Every exit path clears paymentInProgress and writes a message, and onFinish runs only when the
 * reply carries ok true.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.StripePaymentSheetSuccessRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

suspend fun confirmStripePaymentSheetSuccess(
    sessionManager: SessionManager,
    onFinish: (String, Int) -> Unit,
    message: MutableState<String>,
    paymentInProgress: MutableState<Boolean>,
    lastCheckoutReference: MutableState<String>,
    lastPaymentIntentId: MutableState<String>
) {
    try {
        val token = sessionManager.getToken()

        // A blank token stops here before any network call is made.
        if (token.isBlank()) {
            message.value = "Not logged in."
            paymentInProgress.value = false
            return
        }

        val successResponse = NetworkModule.apiService.confirmStripePaymentSheetSuccess(
            authorization = "Bearer $token",
            request = StripePaymentSheetSuccessRequest(
                checkout_reference = lastCheckoutReference.value,
                payment_intent_id = lastPaymentIntentId.value
            )
        )

        // An HTTP success alone is not enough: a null body or ok false or null goes to the failure
        // branch.
        if (
            successResponse.isSuccessful &&
            successResponse.body()?.ok == true
        ) {
            val body =
                successResponse.body()

            message.value = body?.message ?: "Booking confirmed."

            paymentInProgress.value = false

            // Missing fields fall back to an empty reference and booking id 0, so onFinish still
            // runs once ok is true.
            onFinish(
                body?.checkout_reference ?: "",
                body?.booking_id ?: 0
            )
        } else {
            // Retrofit gives a null body for non-2xx responses, so an HTTP error always shows the
            // default text here.
            message.value =
                successResponse.body()?.error
                    ?: "Payment completed, but booking confirmation failed."

            paymentInProgress.value = false
        }
    } catch (e: Exception) {
        message.value =
            "Connection error after payment: ${e.message}"

        paymentInProgress.value = false
    }
}

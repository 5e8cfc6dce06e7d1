/*
 * Confirms a booking after a Stripe PaymentSheet payment. It sends the stored checkout reference
 * and PaymentIntent id to the API with the session's bearer token. On an ok reply it hands the
 * returned reference and booking id to onFinish. With no finally block, each exit path resets
 * paymentInProgress itself, so any new return must do the same.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.StripePaymentSheetSuccessRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

suspend fun confirmPaymentSheetSuccess(
    sessionManager: SessionManager,
    onFinish: (String, Int) -> Unit,
    message: MutableState<String>,
    paymentInProgress: MutableState<Boolean>,
    lastCheckoutReference: MutableState<String>,
    lastPaymentIntentId: MutableState<String>
) {
    try {
        val token = sessionManager.getToken()

        if (token.isBlank()) {
            message.value = "Not logged in."
            paymentInProgress.value = false
            return
        }

        val checkoutReference = lastCheckoutReference.value
        val paymentIntentId = lastPaymentIntentId.value

        // Both ids are required. If either is blank, the call stops before any network request,
        // even though the payment itself has already gone through.
        if (checkoutReference.isBlank() || paymentIntentId.isBlank()) {
            message.value = "Payment completed, but booking reference is missing."
            paymentInProgress.value = false
            return
        }

        val response = NetworkModule.apiService.confirmStripePaymentSheetSuccess(
            authorization = "Bearer $token",
            request = StripePaymentSheetSuccessRequest(
                checkout_reference = checkoutReference,
                payment_intent_id = paymentIntentId
            )
        )

        val body = response.body()

        if (response.isSuccessful && body != null && body.ok) {
            // Missing fields fall back to "" and 0, so onFinish always receives non-null values.
            val returnedCheckoutReference = body.checkout_reference ?: ""
            val returnedBookingId = body.booking_id ?: 0

            message.value = body.message ?: "Booking confirmed."
            // The flag is cleared before onFinish runs, so the callback sees payment as finished.
            paymentInProgress.value = false

            onFinish(returnedCheckoutReference, returnedBookingId)
        } else {
            // This covers a non-2xx status, a null body and ok being false.
            message.value = body?.error ?: "Payment completed, but booking confirmation failed."
            paymentInProgress.value = false
        }
    } catch (e: Exception) {
        // An exception here happens after the payment, so the message says so.
        message.value = "Connection error after payment: ${e.message}"
        paymentInProgress.value = false
    }
}

/*
 * Asks the server to create a Stripe payment for a pending booking and checks the reply before
 * anything is shown to the user. The booking goes out as a request, and the reply must carry ok
 * true plus a client secret, publishable key, checkout reference and payment intent id. It then
 * must carry customer details and consistent amounts. Only a reply that passes every check is
 * stored in pendingPaymentConfirmation with showPaymentSummary set, and the payment sheet is not
 * presented here. Every exit path, including an exception, clears paymentInProgress and writes a
 * message.
 */
package com.evnevik.customer

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.PendingBookingData
import com.evnevik.customer.models.StripeCheckoutRequest
import com.evnevik.customer.models.StripePaymentSheetResponse
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import com.stripe.android.PaymentConfiguration
import org.json.JSONObject

suspend fun startStripePaymentSheet(
    sessionManager: SessionManager,
    booking: PendingBookingData,
    context: Context,
    message: MutableState<String>,
    paymentInProgress: MutableState<Boolean>,
    lastCheckoutReference: MutableState<String>,
    lastPaymentIntentId: MutableState<String>,
    pendingPaymentConfirmation: MutableState<StripePaymentSheetResponse?>,
    showPaymentSummary: MutableState<Boolean>
) {
    try {
        val token = sessionManager.getToken()

        if (token.isBlank()) {
            message.value = "Not logged in."
            paymentInProgress.value = false
            return
        }

        val response = NetworkModule.apiService.startStripePaymentSheet(
            authorization = "Bearer $token",
            request = StripeCheckoutRequest(
                pickup_address = booking.pickupAddress,
                dropoff_address = booking.dropoffAddress,
                booking_type = booking.bookingType,
                pickup_date = booking.pickupDate,
                pickup_time = booking.pickupTime,
                passengers = booking.passengers.toIntOrNull() ?: 1,
                vehicle_type = booking.vehicleType,
                price_gbp = booking.priceGbp,
                distance_km = booking.distanceKm,
                duration_min = booking.durationMin,
                pickup_place_id = booking.pickupPlaceId,
                dropoff_place_id = booking.dropoffPlaceId,
                pickup_lat = booking.pickupLat,
                pickup_lng = booking.pickupLng,
                dropoff_lat = booking.dropoffLat,
                dropoff_lng = booking.dropoffLng
            )
        )

        val body = response.body()
        val paymentIntentClientSecret = body?.payment_intent_client_secret
        val publishableKey = body?.publishable_key
        val checkoutReference = body?.checkout_reference
        val paymentIntentId = body?.payment_intent_id

        if (
            body != null &&
            response.isSuccessful &&
            body.ok &&
            !paymentIntentClientSecret.isNullOrBlank() &&
            !publishableKey.isNullOrBlank() &&
            !checkoutReference.isNullOrBlank() &&
            !paymentIntentId.isNullOrBlank()
        ) {
            // These are stored before the customer and amount checks, so they stay set even if a
            // later check returns early.
            lastCheckoutReference.value = checkoutReference
            lastPaymentIntentId.value = paymentIntentId

            // The Stripe SDK is configured with the server's publishable key before the customer
            // and amount checks run.
            PaymentConfiguration.init(
                context,
                publishableKey
            )

            // Null becomes an empty string, so the isBlank check below rejects both missing and
            // empty values.
            val stripeCustomerId = body.customer_id ?: ""
            val stripeEphemeralKeySecret = body.ephemeral_key_secret ?: ""

            if (
                stripeCustomerId.isBlank() ||
                stripeEphemeralKeySecret.isBlank()
            ) {
                message.value = "Payment setup error: missing Stripe customer configuration."
                paymentInProgress.value = false
                return
            }

            // An amount that cannot be parsed becomes null, which makes amountsAreValid false.
            val fare = body.fare_gbp?.toBigDecimalOrNull()
            val reserve = body.waiting_reserve_gbp?.toBigDecimalOrNull()
            val authorization = body.authorization_gbp?.toBigDecimalOrNull()
            val paymentFlow = body.payment_flow
            val waitingMinutes = body.waiting_reserve_minutes

            // The authorised amount must equal fare plus waiting reserve, and prepaid fares carry no reserve
            val allowedFlow = paymentFlow == "MANUAL_CAPTURE" || paymentFlow == "PREPAID_FARE"
            // With PREPAID_FARE the reserve must be exactly zero, and a null reserve fails because
            // null == 0 is false. Any other flow needs a non-negative reserve.
            val reserveIsValid = when (paymentFlow) {
                "PREPAID_FARE" -> reserve?.signum() == 0
                else -> reserve != null && reserve.signum() >= 0
            }
            // compareTo ignores scale, so a fare of "25.00" and a reserve of "5.0" match an
            // authorization of "30". An authorization of "30.01" fails.
            val amountsAreValid = fare != null &&
                fare.signum() >= 0 &&
                reserve != null &&
                reserve.signum() >= 0 &&
                authorization != null &&
                authorization.compareTo(fare.add(reserve)) == 0
            // The range is inclusive, so 0 and 240 pass, and 241 or a missing value fails.
            val minutesAreValid = waitingMinutes != null && waitingMinutes in 0..240

            if (!amountsAreValid || !reserveIsValid || !minutesAreValid || !allowedFlow) {
                message.value = "Unable to verify payment amounts. Please try again."
                paymentInProgress.value = false
                return
            }

            // The whole reply is kept for a later step that shows the summary, and the message is
            // cleared so no stale error stays on screen.
            pendingPaymentConfirmation.value = body
            showPaymentSummary.value = true
            paymentInProgress.value = false
            message.value = ""
        } else {
            message.value = when {
                !response.isSuccessful -> {
                    // For an HTTP error the "error" field of the raw error JSON is tried first.
                    // runCatching covers bodies that are not JSON, and optString returns "" when
                    // the key is absent, which takeIf then drops.
                    val errorBody = response.errorBody()?.string()

                    errorBody
                        ?.let { raw ->
                            runCatching {
                                JSONObject(raw).optString("error", "")
                            }.getOrNull()
                        }
                        ?.takeIf { it.isNotBlank() }
                        ?: body?.error
                            ?.takeIf { it.isNotBlank() }
                        ?: "Could not start app payment."
                }

                else -> {
                    // This covers an HTTP success with a null body, ok false, or a missing
                    // required field.
                    body?.error
                        ?.takeIf { it.isNotBlank() }
                        ?: "Could not start app payment."
                }
            }

            paymentInProgress.value = false
        }
    } catch (e: Exception) {
        // Network failures and parsing failures both land here, and the exception text is shown to
        // the user.
        message.value = "Connection error: ${e.message}"
        paymentInProgress.value = false
    }
}

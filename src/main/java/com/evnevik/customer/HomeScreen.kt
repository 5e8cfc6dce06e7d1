/*
 * Builds and pays for a ride booking. The form fields are local states, prefilled from the profile
 * on first composition. Get price posts them for a quote, and the quote's figures plus the form
 * become the PendingBookingData handed to startStripePaymentSheet. That helper receives the states
 * behind a summary dialog, whose Pay button presents the Stripe PaymentSheet. The sheet's result
 * either goes to confirmPaymentSheetSuccess, with an onFinish that stores the booking id and opens
 * tracking, or clears paymentInProgress with a message. paymentInProgress, lastCheckoutReference
 * and lastPaymentIntentId are shared by the start and confirm helpers.
 */
package com.evnevik.customer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.evnevik.customer.models.PendingBookingData
import com.evnevik.customer.models.QuoteData
import com.evnevik.customer.models.QuoteRequest
import com.evnevik.customer.models.StripePaymentSheetResponse
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.rememberPaymentSheet
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalTime

/** The signed-in home: the booking form, from a price to a paid booking, and the way out. */
@Composable
fun HomeScreen(sessionManager: SessionManager, onOpen: (String) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val pickupAddress = remember { mutableStateOf("") }
    val pickupPlaceId = remember { mutableStateOf("") }
    val dropoffAddress = remember { mutableStateOf("") }
    val dropoffPlaceId = remember { mutableStateOf("") }
    val bookingType = remember { mutableStateOf("ASAP") }
    // Defaults for a scheduled trip: today's ISO date.
    val pickupDate = remember { mutableStateOf(LocalDate.now().toString()) }
    // Seconds and nanos are dropped so toString gives HH:MM; at 13:05:42 this gives 14:05. Date
    // and time are sent for ASAP bookings too.
    val pickupTime = remember { mutableStateOf(LocalTime.now().plusHours(1).withSecond(0).withNano(0).toString()) }
    val passengers = remember { mutableStateOf("1") }
    // Stays blank until the profile supplies a preference or a chip is tapped, and a blank type is
    // sent as it is.
    val vehicleType = remember { mutableStateOf("") }
    val bookableVehicleTypes = remember { mutableStateOf(emptyList<String>()) }
    val asapVehicleTypes = remember { mutableStateOf(emptyList<String>()) }
    val quote = remember { mutableStateOf<QuoteData?>(null) }

    val message = remember { mutableStateOf("") }
    val paymentInProgress = remember { mutableStateOf(false) }
    val lastCheckoutReference = remember { mutableStateOf("") }
    val lastPaymentIntentId = remember { mutableStateOf("") }
    val pendingPaymentConfirmation = remember { mutableStateOf<StripePaymentSheetResponse?>(null) }
    val showPaymentSummary = remember { mutableStateOf(false) }

    // Created during composition, so it is ready before Pay presents it; this callback clears
    // paymentInProgress on cancel or failure.
    val paymentSheet = rememberPaymentSheet { result ->
        when (result) {
            is PaymentSheetResult.Completed -> scope.launch {
                // The first onFinish argument is ignored. Storing the booking id is what makes App
                // and the My journey button find this trip.
                confirmPaymentSheetSuccess(
                    sessionManager,
                    onFinish = { _, bookingId ->
                        sessionManager.saveTrackingBookingId(bookingId)
                        onOpen("tracking")
                    },
                    message, paymentInProgress, lastCheckoutReference, lastPaymentIntentId
                )
            }
            is PaymentSheetResult.Canceled -> {
                message.value = "Payment cancelled. The booking was not made."
                paymentInProgress.value = false
            }
            is PaymentSheetResult.Failed -> {
                message.value = "Payment failed: ${result.error.message}"
                paymentInProgress.value = false
            }
        }
    }

    // Runs once. If loadProfile fails it has already set message and nothing is prefilled. Missing
    // vehicle lists stay empty, which leaves the vehicle chips empty.
    LaunchedEffect(Unit) {
        val profile = loadProfile(sessionManager, message) ?: return@LaunchedEffect
        bookableVehicleTypes.value = profile.bookable_vehicle_types.orEmpty()
        asapVehicleTypes.value = profile.asap_vehicle_types.orEmpty()
        profile.user?.preferred_vehicle_type?.let { vehicleType.value = it }
        profile.user?.default_passengers?.let { passengers.value = it.toString() }
    }

    ScreenColumn {
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            // Read from SessionManager during composition, so the button shows only while a stored
            // id above zero exists.
            if (sessionManager.getTrackingBookingId() > 0) {
                TextButton(onClick = { onOpen("tracking") }) { Text("My journey") }
            }
            TextButton(onClick = { onOpen("profile") }) { Text("Profile") }
            TextButton(onClick = { onOpen("favourites") }) { Text("Favourites") }
            TextButton(onClick = onLogout) { Text("Log out") }
        }
        Text("Hello ${sessionManager.getName()}", style = MaterialTheme.typography.headlineSmall)

        AddressField("Pickup", pickupAddress, pickupPlaceId)
        AddressField("Dropoff", dropoffAddress, dropoffPlaceId)
        Choices(listOf("ASAP", "SCHEDULED"), bookingType)
        if (bookingType.value == "SCHEDULED") {
            Field("Date (YYYY-MM-DD)", pickupDate)
            Field("Time (HH:MM)", pickupTime)
        }
        Field("Passengers", passengers, number = true)
        // The chip list follows the booking type but vehicleType keeps its value, so a type picked
        // under one list may match no chip in the other.
        Choices(if (bookingType.value == "ASAP") asapVehicleTypes.value else bookableVehicleTypes.value, vehicleType)

        // Clearing quote first hides the old price and the Pay button until a new quote arrives.
        Button(onClick = {
            quote.value = null
            message.value = ""
            scope.launch {
                try {
                    val response = NetworkModule.apiService.getCustomerQuote(
                        "Bearer ${sessionManager.getToken()}",
                        QuoteRequest(
                            pickup_address = pickupAddress.value.trim(),
                            dropoff_address = dropoffAddress.value.trim(),
                            vehicle_type = vehicleType.value,
                            booking_type = bookingType.value,
                            pickup_date = pickupDate.value.trim(),
                            pickup_time = pickupTime.value.trim(),
                            // The server measures the route itself.
                            distance_km = 0.0,
                            duration_min = 0,
                            pickup_place_id = pickupPlaceId.value.ifBlank { null },
                            dropoff_place_id = dropoffPlaceId.value.ifBlank { null }
                        )
                    )
                    val body = response.body()
                    // A price is shown only when the status succeeded, ok is true and the quote
                    // object exists. Otherwise the server's error, or else the HTTP code, is
                    // shown.
                    if (response.isSuccessful && body?.ok == true && body.quote != null) {
                        quote.value = body.quote
                    } else {
                        message.value = body?.error ?: "Could not get a price. HTTP ${response.code()}"
                    }
                } catch (e: Exception) {
                    message.value = "Connection error: ${e.message}"
                }
            }
        }) { Text("Get price") }

        // The Pay button lives inside this block, so paying needs a current quote. The fare,
        // distance and duration come from q, not from a fresh request.
        quote.value?.let { q ->
            Text("Price: £${q.price_gbp}", style = MaterialTheme.typography.titleLarge)
            Text("Distance: ${q.distance_km} km, about ${q.duration_min} min")
            q.estimated_pickup_minutes?.let { Text("Estimated pickup in $it min") }
            // paymentInProgress is set before the launch so repeated taps cannot start a second
            // sheet setup. Passengers go as trimmed text, with no check here.
            Button(
                onClick = {
                    paymentInProgress.value = true
                    scope.launch {
                        startStripePaymentSheet(
                            sessionManager,
                            PendingBookingData(
                                pickupAddress = pickupAddress.value.trim(),
                                dropoffAddress = dropoffAddress.value.trim(),
                                bookingType = bookingType.value,
                                pickupDate = pickupDate.value.trim(),
                                pickupTime = pickupTime.value.trim(),
                                passengers = passengers.value.trim(),
                                vehicleType = vehicleType.value,
                                priceGbp = q.price_gbp,
                                distanceKm = q.distance_km,
                                durationMin = q.duration_min,
                                pickupPlaceId = pickupPlaceId.value.ifBlank { null },
                                dropoffPlaceId = dropoffPlaceId.value.ifBlank { null },
                                estimatedPickupMinutes = q.estimated_pickup_minutes
                            ),
                            context, message, paymentInProgress, lastCheckoutReference, lastPaymentIntentId,
                            pendingPaymentConfirmation, showPaymentSummary
                        )
                    }
                },
                enabled = !paymentInProgress.value
            ) { Text("Pay and book") }
        }
        Message(message.value)
    }

    // The dialog appears only when the flag is set and a summary exists; dismissing it hides the
    // dialog but keeps the summary.
    val summary = pendingPaymentConfirmation.value
    if (showPaymentSummary.value && summary != null) {
        // Pay sets paymentInProgress again before presenting the sheet with the summary's client
        // secret and customer keys. Missing values become blank strings instead of stopping the
        // call. Cancel and dismissal only close the dialog.
        AlertDialog(
            onDismissRequest = { showPaymentSummary.value = false },
            title = { Text("Payment summary") },
            text = {
                Text(
                    "Fare: £${summary.fare_gbp}\n" +
                        "Waiting reserve: £${summary.waiting_reserve_gbp} (${summary.waiting_reserve_minutes} min)\n" +
                        "Amount authorised: £${summary.authorization_gbp}\n" +
                        "Payment: ${readableCode(summary.payment_flow.orEmpty())}"
                )
            },
            confirmButton = {
                Button(onClick = {
                    showPaymentSummary.value = false
                    paymentInProgress.value = true
                    paymentSheet.presentWithPaymentIntent(
                        summary.payment_intent_client_secret.orEmpty(),
                        PaymentSheet.Configuration(
                            merchantDisplayName = "Excellent Cabs",
                            customer = PaymentSheet.CustomerConfiguration(
                                summary.customer_id.orEmpty(),
                                summary.ephemeral_key_secret.orEmpty()
                            )
                        )
                    )
                }) { Text("Pay") }
            },
            dismissButton = {
                TextButton(onClick = { showPaymentSummary.value = false }) { Text("Cancel") }
            }
        )
    }
}

/*
 * Shows the live progress of one booked journey whose id comes from the session manager, polling
 * the server every five seconds for the customer's bookings and the live driver positions. The
 * polling loop writes the booking, driver and message state. Each recomposition derives the
 * status, the map points and a route key from that state. A change of route key makes a second
 * effect fetch and decode a route polyline, and a third effect reframes the camera when the
 * status, the driver's presence or the endpoints change. A finished status shows a Done button
 * that clears the stored tracking id and then calls onDone.
 */
package com.evnevik.customer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evnevik.customer.models.CustomerBooking
import com.evnevik.customer.models.LiveDriver
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import com.evnevik.customer.ui.theme.EvnevikCard
import com.evnevik.customer.ui.theme.EvnevikGold
import com.evnevik.customer.ui.theme.EvnevikMuted
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay

@Composable
fun TrackingScreen(
    sessionManager: SessionManager,
    onDone: () -> Unit
) {
    // Read again on every recomposition; when the id changes, the keyed states below reset and the
    // polling effect restarts.
    val trackingBookingId = sessionManager.getTrackingBookingId()

    // Keyed on the booking id, so switching journeys drops the old booking and driver instead of
    // showing them; message and route state are not keyed and carry over.
    var booking by remember(trackingBookingId) { mutableStateOf<CustomerBooking?>(null) }
    var liveDriver by remember(trackingBookingId) { mutableStateOf<LiveDriver?>(null) }
    var message by remember { mutableStateOf("Loading your journey...") }

    var routePoints by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var routeDurationMin by remember { mutableStateOf<Int?>(null) }

    val cameraPositionState = rememberCameraPositionState()
    val context = LocalContext.current

    // Remembered without a key, so the 180 by 120 car icon descriptor is built once and reused
    // across recompositions.
    val carIconDescriptor = remember {
        bitmapDescriptorFromDrawable(
            context = context,
            drawableRes = R.drawable.car_marker,
            width = 180,
            height = 120
        )
    }

    // The loop runs until its coroutine is cancelled, which happens when the id key changes or the
    // screen leaves composition.
    LaunchedEffect(trackingBookingId) {
        // A stored id of zero or below means there is no journey, so polling never starts and the
        // message stays as set here.
        if (trackingBookingId <= 0) {
            message = "No active journey found."
            return@LaunchedEffect
        }

        while (true) {
            try {
                val token = sessionManager.getToken()
                // The token is read on every round, so a blank token only waits and retries; a
                // later login resumes polling without a new effect.
                if (token.isBlank()) {
                    message = "Not logged in."
                    delay(5000)
                    continue
                }

                val response = NetworkModule.apiService.getCustomerBookings("Bearer $token")
                // A failed or not-ok reply leaves the booking and message untouched, so the last
                // known booking stays on screen.
                if (response.isSuccessful && response.body()?.ok == true) {
                    // Matches by id among all the customer's bookings; when there is no match the
                    // booking becomes null and the message reads "Journey not found."
                    booking = response.body()?.bookings?.firstOrNull { it.id == trackingBookingId }
                    message = if (booking == null) "Journey not found." else ""
                }

                // Runs even when the bookings call failed; if no driver has this booking as its
                // active one, liveDriver becomes null and the car marker disappears.
                val liveResponse = NetworkModule.apiService.getLiveDrivers("Bearer $token")
                if (liveResponse.isSuccessful && liveResponse.body()?.ok == true) {
                    liveDriver = liveResponse.body()?.drivers?.firstOrNull {
                        it.active_booking_id == trackingBookingId
                    }
                }
            } catch (e: Exception) {
                // Only replaces the message while nothing has loaded, so a passing failure does
                // not hide a journey already shown.
                if (booking == null) {
                    message = "Could not refresh journey."
                }
            }

            // The wait follows each round, so rounds are five seconds plus request time apart.
            delay(5000)
        }
    }

    // Copied into local vals so that smart casts work on values that come from delegated state
    // properties.
    val currentBooking = booking
    val currentDriver = liveDriver
    // Uppercased so the status comparisons below ignore case; with no booking it is empty and
    // falls into every else branch.
    val status = currentBooking?.status?.uppercase().orEmpty()

    // Both coordinates are required; if either is null there is no pickup point and the map card
    // is not drawn.
    val pickupPoint = if (currentBooking?.pickup_lat != null && currentBooking.pickup_lng != null) {
        LatLng(currentBooking.pickup_lat, currentBooking.pickup_lng)
    } else {
        null
    }

    val dropoffPoint = if (currentBooking?.dropoff_lat != null && currentBooking.dropoff_lng != null) {
        LatLng(currentBooking.dropoff_lat, currentBooking.dropoff_lng)
    } else {
        null
    }

    val driverPoint = currentDriver?.let {
        LatLng(it.lat, it.lng)
    }

    val longStages = listOf("ON_ROUTE", "ARRIVED", "RIDE_STARTED")

    // ON_ROUTE and ARRIVED give driver to pickup; RIDE_STARTED gives driver to dropoff; other
    // stages give pickup to dropoff. With no live driver, RIDE_STARTED falls back to pickup, and
    // ON_ROUTE and ARRIVED get no route, so no estimate is shown.
    val routeOrigin = when {
        // For example, RIDE_STARTED with a live driver starts at the driver, and without one it
        // starts at pickup; ON_ROUTE without a driver gives null.
        status in longStages -> driverPoint ?: pickupPoint.takeIf { status == "RIDE_STARTED" }
        else -> pickupPoint
    }

    val routeDestination = when {
        status == "ON_ROUTE" || status == "ARRIVED" -> pickupPoint
        else -> dropoffPoint
    }

    // The origin is rounded to three decimals in the key
    val routeKey = if (routeOrigin == null || routeDestination == null) {
        ""
    } else {
        // Example: an origin latitude of 51.50749 becomes round(51507.49) / 1000 = 51.507, so a
        // driver moving by less than about half a thousandth of a degree keeps the same key and
        // triggers no refetch. The destination is kept at full precision, and a status change
        // always changes the key.
        listOf(
            status,
            ((kotlin.math.round(routeOrigin.latitude * 1000.0)) / 1000.0).toString(),
            ((kotlin.math.round(routeOrigin.longitude * 1000.0)) / 1000.0).toString(),
            routeDestination.latitude.toString(),
            routeDestination.longitude.toString()
        ).joinToString("|")
    }

    // A new key cancels any request still in flight. The captured origin and destination are those
    // of the recomposition that changed the key, so smaller driver moves are not reflected until
    // the key changes again.
    LaunchedEffect(routeKey) {
        // An empty key clears the drawn route and hides any time estimate.
        if (routeOrigin == null || routeDestination == null) {
            routePoints = emptyList()
            routeDurationMin = null
            return@LaunchedEffect
        }

        try {
            val response = NetworkModule.apiService.getRoutePolyline(
                routeOrigin.latitude,
                routeOrigin.longitude,
                routeDestination.latitude,
                routeDestination.longitude
            )

            val body = response.body()
            // Needs a successful reply, a true ok flag and a non-blank polyline; anything else
            // falls back to a straight two-point line with no estimate.
            if (response.isSuccessful && body != null && body.ok && !body.encoded_polyline.isNullOrBlank()) {
                val decoded = decodePolyline(body.encoded_polyline)
                // A decoded list of fewer than two points cannot draw a line, so the straight
                // segment is used instead. The estimate is still taken from duration_min, which
                // may be null.
                routePoints = if (decoded.size > 1) decoded else listOf(routeOrigin, routeDestination)
                routeDurationMin = body.duration_min
            } else {
                routePoints = listOf(routeOrigin, routeDestination)
                routeDurationMin = null
            }
        } catch (e: Exception) {
            // A network or decoding exception gives the same straight line and clears the
            // estimate.
            routePoints = listOf(routeOrigin, routeDestination)
            routeDurationMin = null
        }
    }

    // The first key uses only whether a driver exists, not where it is, so the camera reframes on
    // a status change or when the driver appears or vanishes, but not on every driver move.
    LaunchedEffect(
        "$status-${driverPoint != null}",
        pickupPoint,
        dropoffPoint
    ) {
        val boundsPoints = mutableListOf<LatLng>()

        if (pickupPoint != null) {
            boundsPoints.add(pickupPoint)
        }

        if (dropoffPoint != null) {
            boundsPoints.add(dropoffPoint)
        }

        // The driver is framed only during these active stages; for finished or unassigned
        // bookings the view covers just pickup and dropoff.
        if (status in setOf("ASSIGNED", "ON_ROUTE", "ARRIVED", "RIDE_STARTED")) {
            if (driverPoint != null) {
                boundsPoints.add(driverPoint)
            }
        }

        // Bounds need at least two points; with only one known point the camera is left as it is.
        if (boundsPoints.size >= 2) {
            try {
                val builder = LatLngBounds.builder()
                boundsPoints.forEach { point ->
                    builder.include(point)
                }
                val bounds = builder.build()
                // Uses 130 pixels of padding and a 700 ms animation; if the update throws, the
                // catch leaves the camera unchanged.
                cameraPositionState.animate(
                    update = CameraUpdateFactory.newLatLngBounds(bounds, 130),
                    durationMs = 700
                )
            } catch (e: Exception) {
                // Camera update failures are ignored
            }
        }
    }

    // These are the finished states that let the customer leave the screen.
    val showCompletionButton = status in setOf("COMPLETED", "CANCELLED", "NO_SHOW")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // An unknown or empty status falls through to the generic heading.
        Text(
            text = when (status) {
                "BOOKED", "NEW" -> "Booking confirmed"
                "ASSIGNED" -> "Your driver has been assigned"
                "ON_ROUTE" -> "Your driver is on the way"
                "ARRIVED" -> "Your driver has arrived"
                "RIDE_STARTED" -> "Journey in progress"
                "COMPLETED" -> "Journey completed"
                "CANCELLED" -> "Booking cancelled"
                "NO_SHOW" -> "Journey ended"
                else -> "Your journey"
            },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = EvnevikGold
        )

        // ON_ROUTE shows the driver-to-pickup time and RIDE_STARTED the time to dropoff, both
        // taken from the route effect's duration; with no estimate a plain sentence is shown.
        val statusDetailText = when (status) {
            "BOOKED", "NEW" -> "Finding your driver..."
            "ASSIGNED" -> "Your driver is preparing for your pickup."
            "ON_ROUTE" -> {
                if (routeDurationMin != null) {
                    "Estimated pickup: approx. $routeDurationMin min"
                } else {
                    "Your driver is travelling to you."
                }
            }
            "ARRIVED" -> "Your driver is waiting at the pickup point."
            "RIDE_STARTED" -> {
                if (routeDurationMin != null) {
                    "Estimated arrival: approx. $routeDurationMin min"
                } else {
                    "You are on the way to your destination."
                }
            }
            "COMPLETED" -> "Thank you for travelling with Excellent Cabs."
            "CANCELLED" -> "This booking has been cancelled."
            "NO_SHOW" -> "This journey has been closed as no show."
            else -> ""
        }

        // Unknown statuses give an empty detail, which skips both the spacer and the text.
        if (statusDetailText.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = statusDetailText,
                color = Color.White
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // The map is drawn only when both endpoints are known; the driver marker and the route
        // inside it are optional.
        if (pickupPoint != null && dropoffPoint != null) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(360.dp),
                colors = CardDefaults.cardColors(containerColor = EvnevikCard)
            ) {
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState
                ) {
                    Marker(
                        state = MarkerState(position = pickupPoint),
                        title = "Pickup",
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
                    )

                    Marker(
                        state = MarkerState(position = dropoffPoint),
                        title = "Destination"
                    )

                    if (driverPoint != null) {
                        // The zIndex of 10 keeps the car drawn above the pickup and destination
                        // markers.
                        Marker(
                            state = MarkerState(position = driverPoint),
                            title = currentDriver?.vehicle_label ?: "Your driver",
                            icon = carIconDescriptor,
                            zIndex = 10f
                        )
                    }

                    // A polyline needs at least two points, so an empty route draws nothing.
                    if (routePoints.size > 1) {
                        Polyline(
                            points = routePoints,
                            width = 10f
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))
        }

        if (currentBooking != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EvnevikCard)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Passes the raw status as stored, not the uppercased copy used above.
                    Text(
                        text = bookingStatusLabel(currentBooking.status),
                        color = EvnevikGold,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(10.dp))
                    Text("From: ${currentBooking.pickup_address}", color = Color.White)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("To: ${currentBooking.dropoff_address}", color = Color.White)

                    Spacer(modifier = Modifier.height(6.dp))
                    Text(vehicleTypeLabel(currentBooking.vehicle_type), color = EvnevikMuted)

                    Spacer(modifier = Modifier.height(6.dp))
                    // A null or blank checkout reference falls back to the id, so booking 42 shows
                    // "Booking: #42".
                    Text(
                        text = "Booking: ${currentBooking.checkout_reference?.takeIf { it.isNotBlank() } ?: "#${currentBooking.id}"}",
                        color = EvnevikMuted
                    )

                    // Shown only when a live driver is matched and its vehicle label is not blank.
                    if (!currentDriver?.vehicle_label.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "Driver vehicle: ${currentDriver?.vehicle_label}",
                            color = EvnevikMuted
                        )
                    }
                }
            }
        }

        // The message is emptied once the booking is found, which hides this line.
        if (message.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(message, color = Color.White)
        }

        if (showCompletionButton) {
            Spacer(modifier = Modifier.height(18.dp))
            Button(
                onClick = {
                    sessionManager.clearTrackingBookingId()
                    onDone()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Done")
            }
        }
    }
}

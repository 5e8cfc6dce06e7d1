/*
 * Checks the journey tracking screen, opened either through the app, which shows it when the
 * session holds a tracking id, or alone via setContent. trackingOf() stores the id and scripts the
 * live driver position and route answers; bookings() scripts a booking list with one booking whose
 * status, reference and id vary. decodePolyline is also checked directly against known points.
 */
package com.evnevik.customer

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TrackingTest : AppTest() {
    private fun bookings(status: String, reference: String = "EC-101", id: Int = 101) = Backend.answer(
        "bookings.php",
        """{"ok":true,"bookings":[{"id":$id,"checkout_reference":"$reference","pickup_address":"Station Road",
            "dropoff_address":"Milton Road","pickup_lat":52.194,"pickup_lng":0.137,"dropoff_lat":52.235,
            "dropoff_lng":0.144,"pickup_dt":"2026-12-16 18:00:00","passengers":1,"vehicle_type":"SEDAN",
            "price_gbp":"12.63","distance_km":4.5,"duration_min":9,"status":"$status","payment_method":"CARD",
            "payment_status":"AUTHORIZED","created_at":"2026-12-16 17:50:00"}]}"""
    )

    private fun trackingOf(id: Int) {
        logIn()
        session.saveTrackingBookingId(id)
        // Driver 5's active booking is 101, the id most tests track.
        Backend.answer("live_drivers.php", """{"ok":true,"drivers":[{"driver_user_id":5,"lat":52.2,"lng":0.13,
            "vehicle_label":"Silver Prius","active_booking_id":101}]}""")
        Backend.answer("route_polyline.php", """{"ok":true,"encoded_polyline":"_p~iF~ps|U_ulLnnqC","duration_min":7}""")
    }

    /** TrackingScreen alone, for what App() never opens it with. */
    private fun screenAlone() = start().onActivity { it.setContent { TrackingScreen(session) {} } }

    @Test
    fun anOnRouteBookingShowsItsDriverEstimateAndCard() {
        trackingOf(101)
        bookings("ON_ROUTE")
        start()
        // The 7 minutes come from the route answer, not the booking's 9-minute duration.
        waitText("Estimated pickup: approx. 7 min")
        for (text in listOf("Your driver is on the way", "On route", "From: Station Road", "Vehicle: Sedan",
                "Booking: EC-101", "Driver vehicle: Silver Prius")) {
            rule.onNodeWithText(text).assertExists()
        }
        // The route starts at the driver's latitude of 52.2, not the pickup's 52.194.
        assertEquals("52.2", Backend.sent("route_polyline.php").last().requestUrl!!.queryParameter("origin_lat"))
    }

    @Test
    fun doneOnACompletedJourneyClearsItAndReturnsHome() {
        trackingOf(101)
        bookings("COMPLETED")
        start()
        waitText("Journey completed")
        click("Done")
        waitText("Hello Demo Customer")
        // Done also clears the tracking id, so the next start stays on home.
        assertEquals(0, session.getTrackingBookingId())
    }

    @Test
    fun theScreenSaysWhenThereIsNoJourney() {
        // Id 0 means no journey; id 77 is absent from the list, which holds only 101.
        trackingOf(0)
        screenAlone()
        waitText("No active journey found.")
        trackingOf(77)
        bookings("BOOKED")
        screenAlone()
        waitText("Journey not found.")
    }

    @Test
    fun aFailedFirstRefreshIsShown() {
        trackingOf(101)
        Backend.fail("bookings.php")
        screenAlone()
        waitText("Could not refresh journey.")
    }

    @Test
    fun aBookingWithoutReferenceShowsItsId() {
        trackingOf(101)
        // With an empty reference, the card falls back to the booking id.
        bookings("BOOKED", reference = "")
        start()
        waitText("Booking: #101")
        rule.onNodeWithText("Booking confirmed").assertExists()
    }

    @Test
    fun decodePolylineReadsTheEncodedFormat() {
        val points = decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        // Compared with a 1e-9 tolerance because the decoded values are doubles.
        val expected = listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453))
        assertEquals(expected.size, points.size)
        expected.zip(points).forEach { (want, got) ->
            assertEquals(want.latitude, got.latitude, 1e-9)
            assertEquals(want.longitude, got.longitude, 1e-9)
        }
    }
}

/*
 * Checks the booking flow from address suggestions and quotes through the Stripe payment sheet to
 * the confirmed booking, both by driving the home screen and by calling startStripePaymentSheet
 * and confirmPaymentSheetSuccess directly. home() scripts the profile and quote answers the screen
 * loads, and sheet() builds a payment-sheet answer whose amounts agree by default, so each test
 * can break one field at a time. The direct calls write into the state holders declared as fields,
 * which the tests then read.
 */
package com.evnevik.customer

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evnevik.customer.models.PendingBookingData
import com.evnevik.customer.models.StripePaymentSheetResponse
import com.stripe.android.paymentsheet.PaymentSheetResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BookingTest : AppTest() {
    private val message = state("")
    private val inProgress = state(true)
    private val reference = state("")
    private val intentId = state("")
    private val pending = state<StripePaymentSheetResponse?>(null)
    private val showSummary = state(false)
    /**
     * Fare 12.63, 2 passengers, 4.5 km and 9 minutes; the passenger count is a string here, but
     * the sheet request is expected to carry the integer 2.
     */
    private val booking = PendingBookingData("A", "B", "ASAP", "", "", "2", "SEDAN", "12.63", 4.5, 9)

    /**
     * With the defaults, the authorisation of 16.63 is the fare of 12.63 plus the 4.00 waiting
     * reserve, which the app accepts; changing one argument makes exactly one value disagree.
     */
    private fun sheet(auth: String = "16.63", reserve: String = "4.00", minutes: Int = 15,
                      flow: String = "MANUAL_CAPTURE", customer: String = "cus_1") =
        """{"ok":true,"checkout_reference":"EC-1","payment_intent_id":"pi_1","payment_intent_client_secret":"pi_1_secret",
           "publishable_key":"pk_test_1","customer_id":"$customer","ephemeral_key_secret":"ek_1","fare_gbp":"12.63",
           "waiting_reserve_gbp":"$reserve","authorization_gbp":"$auth","waiting_reserve_minutes":$minutes,"payment_flow":"$flow"}"""

    private fun startSheet() = runBlocking {
        logIn()
        startStripePaymentSheet(session, booking, context, message, inProgress, reference, intentId, pending, showSummary)
    }

    private fun home() {
        logIn()
        Backend.answer("profile.php", """{"ok":true,"bookable_vehicle_types":["SEDAN","MPV"],"asap_vehicle_types":["SEDAN"],
            "user":{"id":1,"preferred_vehicle_type":"SEDAN","default_passengers":2}}""")
        Backend.answer("quote.php", """{"ok":true,"quote":{"price_gbp":"12.63","distance_km":4.5,"duration_min":9,
            "source":"tariff","fixed":false,"special_rule":false,"rule":"standard","estimated_pickup_minutes":4}}""")
    }

    @Test
    fun typingAnAddressShowsTheServersSuggestionsForTheLatestQuery() {
        home()
        // The suggestion echoes the query it answers, so both the screen text and the place id
        // show which typed query reached the server.
        Backend.answerWith("places_autocomplete.php") {
            val input = it.requestUrl!!.queryParameter("input")
            """{"ok":true,"predictions":[{"description":"$input Road","place_id":"p_$input"}]}"""
        }
        start()
        type("Pickup", "sta")
        type("Pickup", "station")
        // Both inputs fall inside one 600 ms step of the test clock, and only the later query is
        // expected to be sent.
        rule.mainClock.advanceTimeBy(600)
        waitText("station Road")
        assertEquals(listOf("station"), Backend.sent("places_autocomplete.php").map { it.requestUrl!!.queryParameter("input") })
        click("station Road")
        type("Dropoff", "Market Hill")
        click("Get price")
        waitText("Price: £12.63")
        // Picking the suggestion is expected to carry its place id into the quote request, not
        // just its text.
        assertEquals("p_station", Backend.json("quote.php").getString("pickup_place_id"))
    }

    @Test
    fun aQuoteIsShownForTheFormsValues() {
        home()
        start()
        type("Pickup", "Station Road")
        type("Dropoff", "Market Hill")
        click("Get price")
        waitText("Estimated pickup in 4 min")
        rule.onNodeWithText("Distance: 4.5 km, about 9 min").assertExists()
        val body = Backend.json("quote.php")
        assertEquals("ASAP", body.getString("booking_type"))
        assertEquals("SEDAN", body.getString("vehicle_type"))
        // The bearer token is the one logIn() stored in the session.
        assertEquals("Bearer tok-1", Backend.sent("quote.php").last().getHeader("Authorization"))
    }

    @Test
    fun aCompletedSheetConfirmsTheBookingAndOpensItsTracking() {
        home()
        Backend.answer("stripe_payment_sheet.php", sheet())
        Backend.answer("stripe_payment_sheet_success.php", """{"ok":true,"message":"Booking confirmed.","booking_id":42}""")
        val scenario = start()
        type("Pickup", "Station Road")
        type("Dropoff", "Market Hill")
        click("Get price")
        waitText("Pay and book")
        click("Pay and book")
        // The amount shown is the sheet's authorization_gbp, not the fare.
        waitText("Amount authorised: £16.63")
        assertEquals(2, Backend.json("stripe_payment_sheet.php").getInt("passengers"))
        // onNodeWithText matches the exact text by default, so this finds the Pay button and not
        // "Pay and book".
        rule.onNodeWithText("Pay").performClick()
        rule.waitForIdle()
        // Robolectric only records the launch of PaymentSheetActivity, so the test hands back a
        // Completed result itself through the same intent.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertTrue(started.intent.component!!.className.endsWith("PaymentSheetActivity"))
            // The sheet's own result, as PaymentSheetActivity returns it: built by reflection, its class is internal.
            val result = Class.forName("com.stripe.android.paymentsheet.PaymentSheetContractV2\$Result")
                .getConstructor(PaymentSheetResult::class.java).newInstance(PaymentSheetResult.Completed)
            val data = Intent().putExtra("com.stripe.android.paymentsheet.PaymentSheetContract.extra_result", result as Parcelable)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        }
        // Completion shows once the success call has stored the returned booking id 42 as the one
        // to track.
        rule.waitUntil(5000) { session.getTrackingBookingId() == 42 }
        val body = Backend.json("stripe_payment_sheet_success.php")
        assertEquals("EC-1", body.getString("checkout_reference"))
        assertEquals("pi_1", body.getString("payment_intent_id"))
    }

    @Test
    fun amountsThatDoNotAddUpAreRefused() {
        // Each answer breaks one rule: 16.64 is a penny over fare plus reserve, a prepaid flow
        // still carries the 4.00 reserve, the reserve is set to 241 minutes, and the flow name is
        // unknown.
        for (answer in listOf(sheet(auth = "16.64"), sheet(flow = "PREPAID_FARE"), sheet(minutes = 241), sheet(flow = "LATER"))) {
            Backend.answer("stripe_payment_sheet.php", answer)
            startSheet()
            // The answer doubles as the assertion message, so a failure names its case.
            assertEquals(answer, "Unable to verify payment amounts. Please try again.", message.value)
        }
        Backend.answer("stripe_payment_sheet.php", sheet(customer = ""))
        startSheet()
        assertEquals("Payment setup error: missing Stripe customer configuration.", message.value)
        assertFalse(showSummary.value || inProgress.value)
        // A prepaid fare passes when the authorisation equals the fare and both the reserve and
        // its minutes are zero.
        Backend.answer("stripe_payment_sheet.php", sheet(auth = "12.63", reserve = "0", minutes = 0, flow = "PREPAID_FARE"))
        startSheet()
        assertTrue(showSummary.value)
    }

    @Test
    fun aRefusedSheetShowsTheErrorBodyFirst() {
        // The error text in a JSON body wins even on HTTP 400; a non-JSON 502 body gets the
        // generic text, and an ok:false answer with status 200 still shows its error.
        Backend.answer("stripe_payment_sheet.php", """{"ok":false,"error":"Unknown dropoff address."}""", 400)
        startSheet()
        assertEquals("Unknown dropoff address.", message.value)
        Backend.answer("stripe_payment_sheet.php", "Bad gateway", 502)
        startSheet()
        assertEquals("Could not start app payment.", message.value)
        Backend.answer("stripe_payment_sheet.php", """{"ok":false,"error":"Passengers must be 1 to 8."}""")
        startSheet()
        assertEquals("Passengers must be 1 to 8.", message.value)
    }

    @Test
    fun confirmingWithoutReferencesCallsNoServer() = runBlocking {
        logIn()
        // The reference holder is still empty, so no request may leave, and the busy flag must
        // clear anyway.
        confirmPaymentSheetSuccess(session, { _, _ -> }, message, inProgress, reference, state("pi_1"))
        assertEquals("Payment completed, but booking reference is missing.", message.value)
        assertFalse(inProgress.value)
        assertTrue(Backend.requests.isEmpty())
    }
}

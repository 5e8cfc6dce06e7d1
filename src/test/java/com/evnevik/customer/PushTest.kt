/*
 * Checks the push messaging service: registering a refreshed token with the server, and turning
 * data messages into stored tracking ids and notifications. Messages are built from string pairs
 * and passed straight to onMessageReceived, and posted notifications are read back from
 * Robolectric's shadow NotificationManager.
 */
package com.evnevik.customer

import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest : AppTest() {
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test
    fun aRefreshedTokenIsSentWithTheSessionsBearerToken() {
        logIn()
        Backend.answer("register_push_token.php", """{"ok":true,"customer_user_id":1,"platform":"android"}""")
        service.onNewToken("fcm-1")
        val deadline = System.currentTimeMillis() + 5000
        // The token is sent off the test thread, so this polls every 50 ms for up to 5 seconds
        // before reading the body.
        while (Backend.sent("register_push_token.php").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val body = Backend.json("register_push_token.php")
        assertEquals("fcm-1", body.getString("fcm_token"))
        assertEquals("android", body.getString("platform"))
        assertTrue(body.getString("device_name").isNotBlank())
        assertEquals("Bearer tok-1", Backend.sent("register_push_token.php").last().getHeader("Authorization"))
    }

    @Test
    fun noSessionOrABlankTokenSendsNothing() {
        // Before logIn() there is no session, and after it the token is blank; neither may send
        // anything.
        service.onNewToken("fcm-1")
        logIn()
        service.onNewToken(" ")
        // Gives any background send 300 ms to show up before checking that none did.
        Thread.sleep(300)
        assertTrue(Backend.requests.isEmpty())
    }

    @Test
    fun anOnRouteMessageSavesTheBookingAndPostsANotificationThatOpensTheApp() {
        receive("event" to "DRIVER_ON_ROUTE", "booking_id" to "101", "title" to "On the way", "body" to "Your driver is coming")
        assertEquals(101, session.getTrackingBookingId())
        val notification = notifications.single()
        assertEquals("On the way", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Your driver is coming", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The notification's content intent is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun theEventWinsOverTypeAndOnlyANumericIdIsSaved() {
        // The lowercase event value is expected to save id 5 even though the type field names a
        // cancellation.
        receive("event" to "ride_started", "type" to "BOOKING_CANCELLED", "booking_id" to "5")
        assertEquals(5, session.getTrackingBookingId())
        session.clearTrackingBookingId()
        // A non-numeric id and a message with only a type must both leave the id at 0.
        receive("event" to "DRIVER_ARRIVED", "booking_id" to "abc")
        receive("type" to "DRIVER_ARRIVED")
        assertEquals(0, session.getTrackingBookingId())
        val notification = notifications.last()
        // Without a title or body, the notification falls back to the app's default title and
        // "Booking update".
        assertEquals("Excellent Cabs", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Booking update", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun aCompletedMessageClearsTheBookingAndPostsNothing() {
        session.saveTrackingBookingId(9)
        // Finishing a journey removes the stored id rather than replacing it.
        receive("event" to "COMPLETED", "booking_id" to "9")
        assertEquals(0, session.getTrackingBookingId())
        assertTrue(notifications.isEmpty())
    }
}

/*
 * Handles Firebase messaging callbacks for the customer app. A refreshed device token is sent to
 * the backend with the session's bearer token on an IO coroutine. Each incoming message yields a
 * title, body, event and booking id. Tracking events update the booking id that SessionManager
 * keeps for tracking. A notification that opens MainActivity is then posted, except for completion
 * events.
 */
package com.evnevik.customer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.evnevik.customer.models.PushTokenRegisterRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val session = SessionManager(this)
        val authToken = session.getToken().trim()
        // Registration needs both a stored session token and a non-empty device token; otherwise
        // this refresh is dropped without any retry.
        if (authToken.isBlank() || token.isBlank()) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                NetworkModule.apiService.registerCustomerPushToken(
                    "Bearer $authToken",
                    PushTokenRegisterRequest(
                        fcm_token = token,
                        platform = "android",
                        device_name = "${Build.MANUFACTURER} ${Build.MODEL}"
                    )
                )
            } catch (e: Exception) {
                // Any network or HTTP failure is only logged; the new token is neither stored nor
                // retried here.
                Log.e("EVNEVIK_PUSH", "Customer FCM token refresh registration failed", e)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val notification = message.notification
        // Title and body prefer the notification payload, then the data map, then a fixed
        // fallback, so data-only messages still show text.
        val title = notification?.title ?: message.data["title"] ?: "Excellent Cabs"
        val body = notification?.body ?: message.data["body"] ?: "Booking update"
        // Upper-casing lets "driver_arrived" match the cases below; with neither key present the
        // empty string matches no case.
        val event = (message.data["event"] ?: message.data["type"] ?: "").uppercase()
        // A missing or non-numeric booking_id becomes 0, e.g. "abc" gives 0, which the tracking
        // branch below skips saving.
        val bookingId = message.data["booking_id"]?.toIntOrNull() ?: 0

        val session = SessionManager(this)
        // Active-ride events remember the booking to track, terminal events clear it, and any
        // other event leaves the stored id as it was.
        when (event) {
            "DRIVER_ON_ROUTE",
            "RIDE_STARTED",
            "DRIVER_ARRIVED" -> if (bookingId > 0) session.saveTrackingBookingId(bookingId)
            "BOOKING_COMPLETED",
            "COMPLETED",
            "NO_SHOW",
            "BOOKING_CANCELLED" -> session.clearTrackingBookingId()
        }

        // Completion events clear tracking above but post nothing; NO_SHOW and BOOKING_CANCELLED
        // still notify.
        if (event == "BOOKING_COMPLETED" || event == "COMPLETED") {
            return
        }

        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        // Android keeps an existing channel's importance, sound and vibration, so changing those
        // settings needs a new id.
        val channelId = "evnevik_customer_notifications_v2"
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            channelId,
            "Excellent Cabs notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Booking updates from Excellent Cabs"
            enableVibration(true)
            enableLights(true)
        }
        manager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 300, 150, 300))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Millisecond time cut to Int gives each post a fresh id in practice, so updates stack
        // instead of replacing earlier ones.
        manager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}

/*
 * Keeps the login session and a tracked booking id in app-private SharedPreferences; apply()
 * writes asynchronously, yet reads in the same process see the new values at once. Missing keys
 * read back as empty strings or 0, and isLoggedIn rests only on the token being non-blank.
 */
package com.evnevik.customer.storage

import android.content.Context

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("evnevik_customer_session", Context.MODE_PRIVATE)

    fun saveSession(token: String, userId: Int, name: String, email: String) {
        prefs.edit()
            .putString("token", token)
            .putInt("user_id", userId)
            .putString("name", name)
            .putString("email", email)
            .apply()
    }

    fun getToken(): String = prefs.getString("token", "") ?: ""
    fun getUserId(): Int = prefs.getInt("user_id", 0)
    fun getName(): String = prefs.getString("name", "") ?: ""
    fun getEmail(): String = prefs.getString("email", "") ?: ""
    fun isLoggedIn(): Boolean = getToken().isNotBlank()

    fun saveTrackingBookingId(bookingId: Int) {
        prefs.edit().putInt("tracking_booking_id", bookingId).apply()
    }

    fun getTrackingBookingId(): Int = prefs.getInt("tracking_booking_id", 0)

    fun clearTrackingBookingId() {
        prefs.edit().remove("tracking_booking_id").apply()
    }

    /**
     * Also removes the tracking booking id.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }
}

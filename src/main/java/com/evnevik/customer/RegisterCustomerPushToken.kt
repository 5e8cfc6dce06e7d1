package com.evnevik.customer

import android.os.Build
import android.util.Log

import com.evnevik.customer.models.PushTokenRegisterRequest
import com.evnevik.customer.network.NetworkModule
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Registers this device's FCM token for the logged-in customer [token]. When Firebase gives no
 * token, null is handed on and registerCustomerPushTokenRequest logs the failure.
 */
suspend fun registerCustomerPushToken(token: String) {
    val fcmToken = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
    registerCustomerPushTokenRequest(token, fcmToken)
}

/**
 * fcmToken must be non-null: a null value throws inside the try, so it is only logged and nothing
 * is sent.
 */
private suspend fun registerCustomerPushTokenRequest(token: String, fcmToken: String?) {
    try {
        NetworkModule.apiService.registerCustomerPushToken(
            "Bearer $token",
            PushTokenRegisterRequest(
                fcm_token = fcmToken!!,
                platform = "android",
                device_name = "${Build.MANUFACTURER} ${Build.MODEL}"
            )
        )
    } catch (e: Exception) {
        Log.e("EVNEVIK_PUSH", "Customer push token register failed", e)
    }
}

package com.evnevik.customer.models

/**
 * platform defaults to "android" and device_name to null, so only fcm_token is required.
 */
data class PushTokenRegisterRequest(
    val fcm_token: String,
    val platform: String = "android",
    val device_name: String? = null
)

package com.evnevik.customer.models

/**
 * platform defaults to "android" and device_label to null, so only token is required.
 */
data class PushTokenRegisterRequest(
    val token: String,
    val platform: String = "android",
    val device_label: String? = null
)

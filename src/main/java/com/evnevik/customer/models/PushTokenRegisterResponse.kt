/*
 * Token registration reply with an ok flag plus nullable customer_user_id, platform and error
 * fields.
 */
package com.evnevik.customer.models

data class PushTokenRegisterResponse(
    val ok: Boolean,
    val customer_user_id: Int?,
    val platform: String?,
    val error: String?
)

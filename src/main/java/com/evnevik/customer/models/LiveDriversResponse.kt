package com.evnevik.customer.models

/**
 * API Response for live drivers endpoint
 */
data class LiveDriversResponse(
    val ok: Boolean,
    val server_time: String?,
    val drivers: List<LiveDriver> = emptyList(),
    val error: String?
)

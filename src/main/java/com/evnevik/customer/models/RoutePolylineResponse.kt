/*
 * Carries a route result: a success flag plus an optional encoded polyline, distance, duration and
 * error.
 */
package com.evnevik.customer.models

data class RoutePolylineResponse(
    val ok: Boolean,
    val encoded_polyline: String?,
    val distance_km: Double?,
    val duration_min: Int?,
    val error: String?
)

/*
 * Carries a quote request: both addresses, vehicle and booking type, pickup date and time as
 * strings, plus distance and duration.
 */
package com.evnevik.customer.models

data class QuoteRequest(
    val pickup_address: String,
    val dropoff_address: String,
    val vehicle_type: String,
    val booking_type: String,
    val pickup_date: String,
    val pickup_time: String,
    val distance_km: Double,
    val duration_min: Int,
    val pickup_place_id: String? = null,
    val dropoff_place_id: String? = null,
    val pickup_lat: Double? = null,
    val pickup_lng: Double? = null,
    val dropoff_lat: Double? = null,
    val dropoff_lng: Double? = null
)

/*
 * Carries the trip and fare details sent to start a Stripe checkout. The addresses, schedule,
 * passenger count, vehicle, price, distance and duration are required.
 */
package com.evnevik.customer.models

data class StripeCheckoutRequest(
    val pickup_address: String,
    val dropoff_address: String,
    val booking_type: String,
    val pickup_date: String,
    val pickup_time: String,
    val passengers: Int,
    val vehicle_type: String,
    val price_gbp: String,
    val distance_km: Double,
    val duration_min: Int,
    val pickup_place_id: String? = null,
    val dropoff_place_id: String? = null,
    val pickup_lat: Double? = null,
    val pickup_lng: Double? = null,
    val dropoff_lat: Double? = null,
    val dropoff_lng: Double? = null
)

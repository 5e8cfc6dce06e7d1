/*
 * Holds one customer booking: pickup and dropoff addresses, optional coordinates, pickup time,
 * passengers, vehicle, price, payment and status.
 */
package com.evnevik.customer.models

/**
 * Coordinates default to null, so a booking can carry addresses alone; the price is kept as a
 * String.
 */
data class CustomerBooking(
    val id: Int,
    val checkout_reference: String,
    val pickup_address: String,
    val dropoff_address: String,
    val pickup_lat: Double? = null,
    val pickup_lng: Double? = null,
    val dropoff_lat: Double? = null,
    val dropoff_lng: Double? = null,
    val pickup_dt: String,
    val passengers: Int,
    val vehicle_type: String,
    val price_gbp: String,
    val distance_km: Double,
    val duration_min: Int,
    val status: String,
    val payment_method: String,
    val payment_status: String,
    val created_at: String
)

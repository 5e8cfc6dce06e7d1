/*
 * Holds booking details: addresses, type, date, time, passenger count, vehicle and price, all kept
 * as strings, plus distance in kilometres and duration in whole minutes.
 */
package com.evnevik.customer.models

/**
 * Place ids, coordinates and estimated pickup minutes default to null, so callers may omit them.
 */
data class PendingBookingData(
    val pickupAddress: String,
    val dropoffAddress: String,
    val bookingType: String,
    val pickupDate: String,
    val pickupTime: String,
    val passengers: String,
    val vehicleType: String,
    val priceGbp: String,
    val distanceKm: Double,
    val durationMin: Int,
    val pickupPlaceId: String? = null,
    val dropoffPlaceId: String? = null,
    val pickupLat: Double? = null,
    val pickupLng: Double? = null,
    val dropoffLat: Double? = null,
    val dropoffLng: Double? = null,
    val estimatedPickupMinutes: Int? = null
)

/*
 * Holds one driver's live location with optional accuracy, speed and heading, plus status, vehicle
 * details, update time and any active booking's id, status, target point and ETA mode.
 */
package com.evnevik.customer.models

data class LiveDriver(
    val driver_user_id: Int,
    val lat: Double,
    val lng: Double,
    val accuracy_m: Double?,
    val speed_kmh: Double?,
    val heading_deg: Double?,
    val status: String?,
    val vehicle_label: String?,
    /** The driver's vehicle type, if known. */
    val vehicle_type: String? = null,
    /** Booking types this driver can cover. */
    val coverable_booking_types: List<String> = emptyList(),
    val updated_at: String?,
    val active_booking_id: Int?,
    val active_booking_status: String?,
    val active_target_lat: Double?,
    val active_target_lng: Double?,
    val eta_mode: String?
)

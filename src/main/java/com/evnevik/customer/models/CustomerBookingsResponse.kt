/*
 * Pairs a success flag and nullable error text with a bookings list.
 */
package com.evnevik.customer.models

data class CustomerBookingsResponse(
    val ok: Boolean,
    val bookings: List<CustomerBooking>,
    val error: String?
)

/*
 * Holds one priced quote: price text, trip distance and duration, flags, rule, and optional pickup
 * estimates.
 */
package com.evnevik.customer.models

data class QuoteData(
    val price_gbp: String,
    val distance_km: Double,
    val duration_min: Int,
    val source: String,
    val fixed: Boolean,
    val special_rule: Boolean,
    val rule: String,
    val estimated_pickup_minutes: Int? = null,
    val estimated_pickup_dt: String? = null
)

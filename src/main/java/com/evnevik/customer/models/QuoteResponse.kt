/*
 * Wraps a quote result: an ok flag, a nullable quote and a nullable error.
 */
package com.evnevik.customer.models

data class QuoteResponse(
    val ok: Boolean,
    val quote: QuoteData?,
    val error: String?
)

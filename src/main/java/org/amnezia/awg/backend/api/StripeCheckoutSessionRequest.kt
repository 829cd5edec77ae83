/*
 * Carries a checkout request for a plan and tariff; return URLs are optional.
 */
package org.amnezia.awg.backend.api

data class StripeCheckoutSessionRequest(
    val planId: String,
    val tariffCode: String,
    val customerEmail: String,
    val locale: String,
    val successUrl: String? = null,
    val cancelUrl: String? = null,
)

/*
 * Holds a checkout session id, its URL and an optional checkout URL.
 */
package org.amnezia.awg.backend.api

data class StripeCheckoutSessionResponse(
    val id: String,
    val url: String,
    val checkoutUrl: String? = null,
)

package org.amnezia.awg.backend.api

/**
 * Referral-code response: a status with an optional promo code and message.
 */
data class ReferralDecision(
    val status: String,
    val promo_code: String? = null,
    val message: String? = null
)

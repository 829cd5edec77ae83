/*
 * Holds a user account record with identity, contact handles, premium status and expiry, wallet
 * addresses, language, and optional balance and promo-code counters.
 */
package org.amnezia.awg.backend.api

/**
 * Only the last five fields have defaults, so constructor calls may leave just those out.
 */
data class User(
    val id: String,
    val login: String,
    val email: String?,
    val is_premium: Boolean,
    val premium_expires_at: String?,
    val telegram_id: Long?,
    val telegram_nickname: String?,
    val whatsapp: String?,
    val usdt_trc20: String?,
    val sol_wallet: String?,
    val language: String?,
    val balance: Double? = null,
    val promo_code: String? = null,
    val clicks_count: Int? = 0,
    val signups_count: Int? = 0,
    val accrued_amount: Double? = 0.0
)

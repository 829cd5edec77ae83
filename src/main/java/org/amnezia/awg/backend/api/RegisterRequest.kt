package org.amnezia.awg.backend.api

/** Запрос на регистрацию */
data class RegisterRequest(
    val login: String,
    val email: String? = null,
    val password: String,
    val telegram_nickname: String? = null,
    val whatsapp: String? = null,
    val usdt_trc20: String? = null,
    val sol_wallet: String? = null,
    val language: String = "en",
    val promo_code: String? = null
)

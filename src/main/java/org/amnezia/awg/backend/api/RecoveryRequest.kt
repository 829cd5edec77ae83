package org.amnezia.awg.backend.api

/** Запрос на восстановление аккаунта */
data class RecoveryRequest(
    val password: String,
    val method: String? = null,
    val contact: String? = null,
    val telegram_nickname: String? = null,
    val whatsapp: String? = null,
    val usdt_trc20: String? = null,
    val sol_wallet: String? = null
)

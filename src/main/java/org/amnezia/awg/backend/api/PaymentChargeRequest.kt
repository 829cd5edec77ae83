package org.amnezia.awg.backend.api

/**
 * Only cardDetails has a default; the other three must always be passed.
 */
data class PaymentChargeRequest(
    val paymentMethod: String,
    val planId: String, // id тарифа
    val amount: Double, // сумма к списанию
    val cardDetails: CardDetails? = null // детали карты (опционально)
)

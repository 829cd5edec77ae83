package org.amnezia.awg.backend.api

/**
 * Запрос для заказа RDP-сервиса.
 */
data class RdpOrderRequest(val planId: String, val durationMonths: Int, val deliveryMethod: String, val contactDetails: String)

/*
 * Holds an order id plus separate order and payment status strings.
 */
package org.amnezia.awg.backend.api

data class OrderResponse(
    val orderId: String,
    val status: String,
    val paymentStatus: String
)

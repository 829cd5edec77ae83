/*
 * Pairs a success flag and a message with a User object, all non-null.
 */
package org.amnezia.awg.backend.api

data class PaymentResponse(
    val success: Boolean,
    val message: String,
    val user: User
)

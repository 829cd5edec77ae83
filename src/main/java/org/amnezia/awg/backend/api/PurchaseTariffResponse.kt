/*
 * Carries a tariff purchase outcome; every field is nullable and defaults to null.
 */
package org.amnezia.awg.backend.api

data class PurchaseTariffResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val balance: Double? = null,
    val user: User? = null
)

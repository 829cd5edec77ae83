/*
 * Carries a renewal outcome as a success flag plus a balance.
 */
package org.amnezia.awg.backend.api

data class RenewResponse(
    val success: Boolean,
    val balance: Double
)

/*
 * Carries the nullable message returned when a voucher is redeemed.
 */
package org.amnezia.awg.backend.api

data class VoucherRedeemResponse(
    val message: String?
)

/*
 * A single-field value holding the voucher code to redeem.
 */
package org.amnezia.awg.backend.api

data class VoucherRedeemRequest(val code: String)

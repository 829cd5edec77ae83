/*
 * Normalizes a voucher code by trimming surrounding whitespace, leaving letter case and inner
 * characters unchanged.
 */
package org.amnezia.awg.backend.api

object VoucherCode {
    fun normalize(code: String): String {
        return code.trim()
    }
}

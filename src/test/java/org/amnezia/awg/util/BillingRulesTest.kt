/*
 * Pins the billing helpers: ruble rounding, the payment URL, voucher trimming, and the order and
 * date fallback of the service list.
 */
package org.amnezia.awg.util

import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.VoucherCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BillingRulesTest {
    @Test
    fun rubleSumsRoundUpAndThePaymentUrlRefusesWhatItCannotPay() {
        // 9.99 × 98 is 979.02, which rounds up to 980; a zero amount stays 0, while a negative
        // amount or a zero second argument throws.
        assertEquals(980, calculateRubles(9.99, 98))
        assertEquals(0, calculateRubles(0.0, 98))
        assertThrows(IllegalArgumentException::class.java) { calculateRubles(-1.0, 98) }
        assertThrows(IllegalArgumentException::class.java) { calculateRubles(5.0, 0) }
        // The space in the name becomes a plus in the query; a blank name, a zero sum or an
        // unknown type such as gift throws.
        assertEquals("https://payments.example/pay/?name=ann+lee&sum=980&type=esim", buildRussianPaymentUrl("ann lee", 980, "esim"))
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl(" ", 980, "xpn") }
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl("ann", 0, "xpn") }
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl("ann", 980, "gift") }
    }

    @Test
    fun aVoucherCodeLosesOnlyItsSurroundingSpace() {
        assertEquals("Ab-12 c", VoucherCode.normalize("  Ab-12 c\n"))
    }

    @Test
    fun servicesListThePremiumOneFirstThenTheLatestExpiryAndUndatedLast() {
        fun service(id: String, type: String, expires: String?) = UserService(id, "u", type, expires, null, null, null, null)
        // The xpn-m service leads even though it expires first; later comes before soon by expiry,
        // even with an offset on its timestamp, and the earliest possible timestamp counts as
        // undated and goes last.
        val sorted = XTeleportServiceUi.sortServicesForDisplay(listOf(
            service("undated", "eSIM", "0001-01-01T00:00:00Z"),
            service("soon", "rdp", "2030-01-02T00:00:00Z"),
            service("xpn", "xpn-m", "2030-01-01T00:00:00Z"),
            service("later", "eSIM", "2031-05-01T00:00:00+03:00"),
        ))
        assertEquals(listOf("xpn", "later", "soon", "undated"), sorted.map { it.id })
        // Unparseable text gives back the fallback.
        assertEquals("none", XTeleportServiceUi.formatExpiryDate("not a date", "none"))
    }
}

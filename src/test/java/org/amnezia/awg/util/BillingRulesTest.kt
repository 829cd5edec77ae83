package org.amnezia.awg.util

import org.amnezia.awg.backend.api.VoucherCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BillingRulesTest {
    @Test
    fun rubleSumsRoundUpAndThePaymentUrlRefusesWhatItCannotPay() {
        assertEquals(980, calculateRubles(9.99, 98))
        assertEquals(0, calculateRubles(0.0, 98))
        assertThrows(IllegalArgumentException::class.java) { calculateRubles(-1.0, 98) }
        assertThrows(IllegalArgumentException::class.java) { calculateRubles(5.0, 0) }
        assertEquals("https://payments.example/pay/?name=ann+lee&sum=980&type=esim", buildRussianPaymentUrl("ann lee", 980, "esim"))
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl(" ", 980, "xpn") }
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl("ann", 0, "xpn") }
        assertThrows(IllegalArgumentException::class.java) { buildRussianPaymentUrl("ann", 980, "gift") }
    }

    @Test
    fun aVoucherCodeLosesOnlyItsSurroundingSpace() {
        assertEquals("Ab-12 c", VoucherCode.normalize("  Ab-12 c\n"))
    }
}

/*
 * Checks how XTeleportAccountState.resolveTariff decides entitlement: from the user's premium flag
 * with a future expiry or, failing that, from the list of services.
 */
package org.amnezia.awg.util

import java.time.LocalDate
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountStateTest {
    /**
     * Dates are relative to today, so the test keeps holding as time passes; they are plain ISO
     * dates with no time part.
     */
    private val tomorrow = LocalDate.now().plusDays(1).toString()
    private val yesterday = LocalDate.now().minusDays(1).toString()

    /**
     * The fourth and fifth arguments are the premium flag and its expiry; the rest stay null.
     */
    private fun user(premium: Boolean, expires: String?) =
        User("1", "alice", null, premium, expires, null, null, null, null, null, null)

    private fun service(type: String, expires: String?) =
        UserService("s", "1", type, expires, null, null, null, null)

    @Test
    fun entitlementComesFromFuturePremiumOrAnActiveXpnService() {
        assertTrue(XTeleportAccountState.resolveTariff(user(true, tomorrow)).hasActiveTariff)
        assertFalse(XTeleportAccountState.resolveTariff(user(true, yesterday)).hasActiveTariff)
        assertFalse(XTeleportAccountState.resolveTariff(user(false, tomorrow)).hasActiveTariff)
        // A premium flag whose expiry is the earliest possible timestamp is not entitled either.
        assertFalse(XTeleportAccountState.resolveTariff(user(true, "0001-01-01T00:00:00Z")).hasActiveTariff)

        val later = LocalDate.now().plusDays(9).toString()
        val state = XTeleportAccountState.resolveTariff(
            user(false, null),
            listOf(service("eSIM", later), service("XPN-M", tomorrow), service("core-vpn", later), service("xpn-y", yesterday))
        )
        assertTrue(state.hasActiveTariff)
        // The user has no premium, so entitlement comes from the services, and the reported
        // premiumService carries the nine-day expiry, not XPN-M's one day.
        assertEquals(later, state.premiumService!!.expires_at)
    }
}

/*
 * Checks SignalStore's time window for active signals, and how a local acknowledgement outlives
 * server refreshes until it is marked synced.
 */
package org.amnezia.awg.util

import java.time.Instant
import org.amnezia.awg.backend.api.Signal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignalStoreTest {
    /**
     * A fixed instant, so the window checks don't depend on the clock.
     */
    private val now = Instant.parse("2026-06-01T12:00:00Z")

    @Test
    fun aSignalShowsFromItsStartUntilJustBeforeItsExpiryAndOnlyWhileActive() {
        val signals = listOf(
            Signal("starts-now", "info", starts_at = "2026-06-01T12:00:00Z"),
            Signal("expires-now", "info", expires_at = "2026-06-01T12:00:00Z"),
            Signal("later", "info", starts_at = "2026-06-01T12:00:01Z"),
            Signal("off", "info", active = false),
            Signal("bad-dates", "info", starts_at = "soon", expires_at = "never"),
        )
        // A start equal to now counts, and an expiry equal to now has already ended. A start one
        // second later hasn't begun, an inactive signal is left out, and unparseable dates set no
        // bound at all.
        assertEquals(listOf("starts-now", "bad-dates"), SignalStore.activeSignals(signals, now).map { it.id })
    }

    @Test
    fun aLocalAcknowledgementSurvivesARefreshUntilItIsSynced() {
        val context = RuntimeEnvironment.getApplication()
        val server = listOf(Signal("a", "emergency_banner"), Signal("b", "emergency_banner"))
        SignalStore.replace(context, server)
        SignalStore.acknowledgeLocally(context, "a")
        // The server list still has a unacknowledged, yet the pending local acknowledgement wins.
        SignalStore.replace(context, server)
        assertEquals(listOf(true, false), SignalStore.active(context).map { it.acknowledged })
        assertEquals(setOf("a"), SignalStore.pendingAcknowledgements(context))
        SignalStore.markAcknowledgementSynced(context, "a")
        // Once synced, the server's state is used again, and this server never saw a's
        // acknowledgement, so a reads false.
        SignalStore.replace(context, server)
        assertEquals(listOf(false, false), SignalStore.active(context).map { it.acknowledged })
    }
}

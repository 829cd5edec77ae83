/*
 * Pins the pure connection rules: the daily time limit, when a mode change reconnects, the
 * maintenance probes and their cooldown, the protocol failover order, the command gate between
 * starts and stops, where the Xray config is read from, and the Clash config sanitizer. Each test
 * feeds in fixed inputs and checks the returned values, with no Android state involved.
 */
package org.amnezia.awg.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionRulesTest {
    @Test
    fun dailyLimitIsTenMinutesForAGuestTwentyWhenRegisteredAndNoneWithATariff() {
        // Values are in seconds: 600 is ten minutes for a guest and 1200 is twenty once
        // registered, while -1, meaning no limit, applies with unlimited XPN, guest or not.
        assertEquals(600, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = true))
        assertEquals(1200, DailyTimeLimit.secondsFor(hasUnlimitedXpn = false, isGuest = false))
        assertEquals(-1, DailyTimeLimit.secondsFor(hasUnlimitedXpn = true, isGuest = true))
    }

    @Test
    fun aModeChangeReconnectsOnlyAWantedCheckedAndLiveConnection() {
        // All three arguments must be true; dropping any one of them stops the reconnect.
        assertTrue(ConnectionTransitionPolicy.shouldReconnectAfterModeChange(true, true, true))
        assertFalse(ConnectionTransitionPolicy.shouldReconnectAfterModeChange(true, true, false))
        assertFalse(ConnectionTransitionPolicy.shouldReconnectAfterModeChange(true, false, true))
        assertFalse(ConnectionTransitionPolicy.shouldReconnectAfterModeChange(false, true, true))
    }

    @Test
    fun maintenanceRestoresTheRouteAfterThreeFailedProbesThenWaitsOutTheCooldown() {
        val policy = org.amnezia.awg.backend.ConnectionMaintenancePolicy(0)
        val none = org.amnezia.awg.backend.ConnectionMaintenancePolicy.Action.NONE
        val restore = org.amnezia.awg.backend.ConnectionMaintenancePolicy.Action.RESTORE_ROUTE
        // Two failed probes aren't enough, and the success at 3 resets the count, so failures 4
        // and 5 give nothing and the third in a row, at 6, restores the route.
        assertEquals(listOf(none, none), listOf(policy.onProbe(false, 1), policy.onProbe(false, 2)))
        assertEquals(none, policy.onProbe(true, 3))
        assertEquals(listOf(none, none, restore), (4L..6L).map { policy.onProbe(false, it) })
        // Three more failures right after the restore don't restore again, because the cooldown
        // holds.
        assertEquals(none, (7L..9L).map { policy.onProbe(false, it) }.last())
        // At 120000 past the last restore the cooldown is over, and a single failure restores
        // again.
        assertEquals(restore, policy.onProbe(false, 6 + 120_000))
        // A tick at 3600000 on the policy built with 0 asks for a periodic refresh.
        assertEquals(org.amnezia.awg.backend.ConnectionMaintenancePolicy.Action.PERIODIC_REFRESH, policy.onTick(3_600_000))
    }

    @Test
    fun failoverStepsThroughT1ThenT2AndWrapsWithinT2ButNotInRedAlert() {
        // Two fast slots and three hard slots; with the first argument false, failover stays on.
        fun next(protocol: RecoveryProtocol, fast: Int, hard: Int) =
            ConnectionFailoverPolicy.next(false, protocol, fast, hard, fastCount = 2, hardCount = 3)
        // T1 moves from slot 0 to slot 1, and the hard index is left alone.
        assertEquals(ConnectionFailoverTarget(RecoveryProtocol.T1, 1, 2), next(RecoveryProtocol.T1, 0, 2))
        // From the last T1 slot, the next target is T2 with both indexes at 0.
        assertEquals(ConnectionFailoverTarget(RecoveryProtocol.T2, 0, 0), next(RecoveryProtocol.T1, 1, 2))
        // Within T2 the hard index steps from 1 to 2, and the fast index stays.
        assertEquals(ConnectionFailoverTarget(RecoveryProtocol.T2, 1, 2), next(RecoveryProtocol.T2, 1, 1))
        // An index of 7, past the three slots, comes back as 0.
        assertEquals(ConnectionFailoverTarget(RecoveryProtocol.T2, 1, 0), next(RecoveryProtocol.T2, 1, 7))
        // With the first argument true there is no next target at all.
        assertNull(ConnectionFailoverPolicy.next(true, RecoveryProtocol.T1, 0, 0, 2, 3))
    }

    @Test
    fun commandGateKeepsTheNewestCommand() {
        val gate = ConnectionCommandGate()
        // A repeated start of the same generation is accepted again.
        assertTrue(gate.acceptStart(5))
        assertTrue(gate.acceptStart(5))
        // A stop older than the latest start is ignored.
        assertFalse(gate.acceptStop(4))
        assertTrue(gate.acceptStop(5))
        // A stop wins over a start of the same generation.
        assertFalse(gate.acceptStart(5))
        // After the stop, nothing should run until a newer generation starts.
        assertFalse(gate.shouldRun())
        assertTrue(gate.acceptStart(6))
        assertTrue(gate.isCurrentStart(6))
    }

    @Test
    fun configSourcePrefersRemoteExceptForRedAlert() {
        // Non-blank remote text is used under remote/; blank remote text falls back to the
        // packaged text.
        assertEquals(listOf(XrayConfigSource("remote/config2.yaml", "r")), XrayConfigSourcePolicy.select("config2.yaml", "r", "p"))
        assertEquals(listOf(XrayConfigSource("packaged/config2.yaml", "p")), XrayConfigSourcePolicy.select("config2.yaml", " ", "p"))
        // A path under russia/ takes the packaged copy even when remote text exists, and with no
        // packaged copy the list is empty.
        assertEquals(
            listOf(XrayConfigSource("packaged/russia/moscow.yaml", "p")),
            XrayConfigSourcePolicy.select("russia/moscow.yaml", "r", "p")
        )
        assertEquals(emptyList<XrayConfigSource>(), XrayConfigSourcePolicy.select("russia/moscow.yaml", "r", null))
    }

    @Test
    fun sanitizerDropsLoopbackDnsAndRenamesTheSelfReferencingProxy() {
        // Lines end in CRLF, which the sanitizer keeps.
        val raw = "dns:\r\n  listen: 127.0.0.1:1053\r\nproxies:\r\n  - name: Proxy\r\n  - name: 'Proxy'\r\n" +
            "proxy-groups:\r\n  - name: Proxy\r\n    proxies:\r\n      - Proxy\r\n  - name: Other\r\n    proxies:\r\n      - Proxy\r\n"
        // The loopback listen line under dns is removed. The unquoted Proxy entry and its member
        // line in the Proxy group become main, while the quoted 'Proxy' entry, the group's own
        // name and the Other group's member stay as they are.
        assertEquals(
            "dns:\r\nproxies:\r\n  - name: main\r\n  - name: 'Proxy'\r\n" +
                "proxy-groups:\r\n  - name: Proxy\r\n    proxies:\r\n      - main\r\n  - name: Other\r\n    proxies:\r\n      - Proxy\r\n",
            ClashConfigSanitizer.sanitize(raw)
        )
        // Without a Proxy group nothing is renamed.
        val noGroup = "proxies:\n  - name: Proxy\n"
        assertEquals(noGroup, ClashConfigSanitizer.sanitize(noGroup))
        // A group header with a comment or trailing spaces is still the Proxy group.
        assertEquals(
            "proxies:\n  - name: main\nproxy-groups:\n  - name: Proxy # the main group\n    proxies:\n      - main\n",
            ClashConfigSanitizer.sanitize("proxies:\n  - name: Proxy\nproxy-groups:\n  - name: Proxy # the main group\n    proxies:\n      - Proxy\n")
        )
    }
}

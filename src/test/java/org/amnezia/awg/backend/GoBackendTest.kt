/*
 * Brings the client1 tunnel up through the application's TunnelManager and GoBackend, with VPN
 * consent already granted, and checks that the backend lists it as running. It then writes 100
 * bytes into the TunShadow file and waits until the tunnel's statistics count them as sent. Last,
 * it stops all tunnels and checks that the tunnel is DOWN and that nothing is left running.
 */
package org.amnezia.awg.backend

import android.net.VpnService
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.awaitTrue
import org.amnezia.awg.model.setStateAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunShadow::class])
class GoBackendTest {
    @Test
    fun tunnelGoesUpThroughTheVpnServiceAndEngineAndDownAfterStopAll() = runBlocking {
        // A null prepare result means no consent activity is needed, so the tunnel can come up
        // without user interaction.
        ShadowVpnService.setPrepareResult(null)
        TunShadow.lastTun = null
        // Android would create the service on startService; the host leaves that to the test.
        Robolectric.buildService(GoBackend.VpnService::class.java).create()
        val manager = Application.getTunnelManager()
        awaitTrue { runBlocking { manager.getTunnels()["client1"] } != null }
        val tunnel = manager.getTunnels()["client1"]!!

        assertEquals(Tunnel.State.UP, tunnel.setStateAsync(Tunnel.State.UP))
        assertEquals(Tunnel.State.UP, tunnel.state)
        assertEquals(setOf("client1"), Application.getBackend().getRunningTunnelNames())

        // What the system writes into the tun reaches the engine.
        TunShadow.writePacket(100)
        awaitTrue { (tunnel.statistics?.totalTx() ?: 0) == 100L }

        Application.getBackend().stopAll()
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        assertTrue(Application.getBackend().getRunningTunnelNames().isEmpty())
    }
}

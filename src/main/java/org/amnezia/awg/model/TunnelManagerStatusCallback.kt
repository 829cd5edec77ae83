/*
 * Relays backend connectivity changes to the tunnel map. Each callback posts to the main thread,
 * finds the first tunnel whose state is UP, and marks it CONNECTED or CONNECTING.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.amnezia.awg.backend.StatusCallback
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.util.applicationScope

/**
 * Forwards backend connection status changes to the tunnel that is currently up.
 */
class TunnelManagerStatusCallback(private val manager: TunnelManager) : StatusCallback {
    override fun onStatusChanged(connected: Boolean) {
        applicationScope.launch(Dispatchers.Main) {
            // If no tunnel is UP, the update is dropped.
            manager.tunnelMap.firstOrNull { it.state == Tunnel.State.UP }?.onConnectionStatusChanged(
                if (connected) ObservableTunnel.ConnectionStatus.CONNECTED else ObservableTunnel.ConnectionStatus.CONNECTING
            )
        }
    }
}

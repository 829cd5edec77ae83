/*
 * Reconnects the tunnel after a protocol switch: it disconnects, pauses briefly, and then
 * reconnects only if the user still wants a connection. Before connecting, it asks for VPN
 * permission when needed.
 */
package org.amnezia.awg.fragment

import android.content.Intent
import android.net.VpnService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ProtocolToggleClick(private val fragment: TunnelListFragment) {

    suspend fun run(scope: CoroutineScope) {
        // Disconnect first and give the teardown a moment before reconnecting.
        fragment.disconnectAll()
        delay(400)
        // The flag is read after the pause, so a switch-off made during those 400 ms skips the
        // reconnect.
        if (fragment.userWantsConnect) {
            fragment.binding?.tunnelSwitch?.setCheckedInternal(true)
            // VpnService.prepare returns an intent only when the user must still grant VPN
            // permission; null means permission is held, so the code connects directly.
            val vpnIntent = VpnService.prepare(fragment.requireContext())
            if (vpnIntent != null) {
                fragment.vpnPermissionLauncher.launch(vpnIntent)
            } else {
                fragment.connectWithActiveProtocol()
            }
        }
    }
}

package org.amnezia.awg.fragment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null

    private var usedSeconds: Int = 0
    private var timerActive = false
    private var userWantsConnect = false
    private var isDisconnecting = false
    private var isConnectingInProcess = false
    private var lastServiceCheckTime = 0L
    private var lastSignalRefreshTime = 0L
    private var failedConnectivityChecks = 0
    private var lastConnectivityCheckTime = 0L
    private var activeProtocol: Protocol = Protocol.T1

    enum class Protocol { T1, T2 }

    companion object {
        private const val PREFS_NAME = "xteleport_prefs"
        private const val KEY_USED_SECONDS = "used_seconds"
    }

        private fun startMainLoop() {
            lifecycleScope.launch {
                while (timerActive) {
                    context?.let { ctx ->

                        // -------------------------------------------------
                        // 1. Read user intent
                        // -------------------------------------------------
                        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

                        val wantsNow =
                            prefs.getBoolean("user_wants_connect", false)

                        if (wantsNow != userWantsConnect) {
                            userWantsConnect = wantsNow
                        }

                        // -------------------------------------------------
                        // 1.5 Sync daily usage
                        // -------------------------------------------------
                        usedSeconds = prefs.getInt(KEY_USED_SECONDS, 0)
                        // Preferences are the source of the daily total, so the in-memory value is
                        // replaced every tick.
                        updateDailyLimitStatus()

                        // -------------------------------------------------
                        // 2. Runtime activity
                        // -------------------------------------------------
                        val tunnels =
                            Application.getTunnelManager().getTunnels()

                        // TOGGLE counts as active, so a tunnel that is changing state does not
                        // trigger the switch reset in step 4.
                        val awgActive = tunnels.any {
                            it.state == Tunnel.State.UP ||
                                    it.state == Tunnel.State.TOGGLE
                        }

                        val clashRunning =
                            isServiceRunning(ClashService::class.java)

                        val vpnPaused =
                            isServiceRunning(GoBackend.VpnService::class.java)

                        val connectionActive =
                            awgActive || clashRunning || vpnPaused

                        // -------------------------------------------------
                        // 3. Stop everything the user no longer wants
                        // -------------------------------------------------
                        if (!userWantsConnect && connectionActive && !isDisconnecting) {
                            // isDisconnecting stops disconnectAll being called again on every tick
                            // while the teardown is still running.
                            disconnectAll()
                        }

                        // -------------------------------------------------
                        // 4. Nothing is running: reset the switch
                        // -------------------------------------------------
                        if (!connectionActive && !isConnectingInProcess) {
                            // Reset only when the switch still shows on and no connect is in
                            // progress; otherwise a tunnel that is still starting would be
                            // reported as down.
                            if (binding?.tunnelSwitch?.isChecked == true) {

                                // Step 1 reloads userWantsConnect from preferences every tick, so
                                // clearing it only in memory would be undone a second later.
                                userWantsConnect = false
                                savePersistentData()

                                binding?.tunnelSwitch?.setCheckedInternal(false)
                                updateBreakerState(Tunnel.State.DOWN)
                            }
                        }

                        // -------------------------------------------------
                        // 5. Traffic stats
                        // -------------------------------------------------
                        if (userWantsConnect && binding?.tunnelSwitch?.isChecked == true) {

                            // Amnezia stats only apply to T1
                            if (activeProtocol == Protocol.T1) {
                                // Nothing is updated while the tunnel or its statistics are null.
                                binding?.tunnel?.statistics?.let { stats ->
                                    updateAmneziaStats(
                                        stats.totalRx(),
                                        stats.totalTx()
                                    )
                                }
                            }

                            // -------------------------------------------------
                            // 6. Connectivity verification & fallback
                            // -------------------------------------------------
                            // Runs at most every 10s while the user wants to be connected
                            val now = System.currentTimeMillis()
                            // The timestamp is stored before the check runs, so a slow check
                            // cannot start another one on the next tick. It starts at 0, so the
                            // first tick that wants a connection checks at once.
                            if (now - lastConnectivityCheckTime > 10000L) {
                                lastConnectivityCheckTime = now
                                checkConnectivityAndFallback()
                            }
                        }

                        // -------------------------------------------------
                        // 7. Periodic Service Checkers
                        // -------------------------------------------------
                        if (System.currentTimeMillis() - lastServiceCheckTime >= 15000) {
                            runServiceCheckers()
                        }

                        // -------------------------------------------------
                        // 8. Periodic Signal Refresh (Threat Alerts)
                        // -------------------------------------------------
                        if (areThreatAlertsEnabled() &&
                            System.currentTimeMillis() - lastSignalRefreshTime >= 300_000L
                        ) {
                            // Refreshes at most every 5 minutes (300,000 ms), and only while
                            // threat alerts are enabled.
                            refreshSignalsNow()
                        }
                    }
                    // The delay is outside the context block, so the loop keeps its one-second
                    // pace while the fragment is detached. timerActive is read only once per tick,
                    // so the loop can run one more tick after it is cleared.
                    delay(1000)
                }
            }
        }

    /**
     * Checks internet connectivity off the main thread. On success the failure
     * counter is reset; otherwise the failure is handled on the main thread.
     */
    private suspend fun checkConnectivityAndFallback() {
        // The network check runs on the IO dispatcher so the main-thread loop is not blocked. The
        // loop waits for it before its next tick.
        val isConnected = withContext(Dispatchers.IO) {
            checkInternetConnectivity()
        }

        if (isConnected) {
            failedConnectivityChecks = 0
            return
        }

        // The counter is changed on the main thread, the same thread as the loop that reads it.
        withContext(Dispatchers.Main) {
            failedConnectivityChecks++
        }
    }

}

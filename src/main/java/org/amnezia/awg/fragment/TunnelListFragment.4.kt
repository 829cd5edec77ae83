package org.amnezia.awg.fragment

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.widget.ToggleSwitch

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null
    
    // Fallback / Red Mode fields
    private var fastConfigIndex = 0
    private var userWantsConnect = false
    private var activeProtocol: Protocol = Protocol.T1
    private var redModeTransitionJob: kotlinx.coroutines.Job? = null
    private var isRedModeActive = false
    private var fallbackJob: kotlinx.coroutines.Job? = null
    private var connectionJob: kotlinx.coroutines.Job? = null
    private var isConnectingInProcess = false
    
    private var isFallbackEnabled = true

    internal var selectedRussiaTunnelName: String? = "russia_moscow"
    private val backendCommandMutex = Mutex()

    private fun performDisconnect(toggle: ToggleSwitch) {
        // Cleared before the jobs are cancelled so connectWithActiveProtocol returns early if
        // anything calls it afterwards.
        userWantsConnect = false
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        connectionJob?.cancel()
        connectionJob = null
        isConnectingInProcess = false
        toggle.setCheckedInternal(true)
        disconnectAll()
    }

    private fun connectWithActiveProtocol() {
        if (!userWantsConnect) return

        // Each call starts a new generation, which makes every earlier in-flight command stale.
        val generation = nextConnectionGeneration()

        if (activeProtocol == Protocol.T1) {
            lifecycleScope.launch {
                if (!isConnectionCommandCurrent(generation)) return@launch
                // Any tunnel already UP counts as connected, whichever config it is.
                val activeTunnel = Application.getTunnelManager().getTunnels()
                    .firstOrNull { it.state == Tunnel.State.UP }
                if (activeTunnel != null) {
                    Log.d("TunnelList", "Amnezia is already connected, skipping connectAmnezia")
                    return@launch
                }
                if (!isConnectionCommandCurrent(generation)) return@launch
                connectAmnezia(generation)
                if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
            }
        } else {
            if (isConnectionCommandCurrent(generation)) {
                if (isServiceRunning(ClashService::class.java)) {
                    Log.d("TunnelList", "Clash is already running, skipping startClash")
                    return
                }
                startClash(generation)
                startFallbackMonitoring()
            }
        }
    }

    private suspend fun connectAmnezia(generation: Long) {
        try {
            // Serializes backend commands so two connect attempts never pick and raise tunnels at
            // the same time. The generation is re-checked after the lock is acquired because a
            // newer command may have started while this one waited.
            backendCommandMutex.withLock {
                if (!isConnectionCommandCurrent(generation)) return

                val tunnelManager = Application.getTunnelManager()
                val tunnels = tunnelManager.getTunnels()

                val tunnel = if (isRedModeActive) {
                    tunnels[selectedRussiaTunnelName ?: "russia_moscow"]
                } else {
                    // fastConfigIndex is zero-based and names are one-based: index 0 selects
                    // "client1", index 2 selects "client3".
                    tunnels["client${fastConfigIndex + 1}"]
                } ?: tunnels["client1"]
                if (!isConnectionCommandCurrent(generation)) return

                binding?.tunnel = tunnel
                tunnel?.setStateAsync(Tunnel.State.UP)
                if (!isConnectionCommandCurrent(generation)) {
                    // A newer command took over meanwhile; bring running tunnels back down
                    withContext(Dispatchers.IO) {
                        Application.getTunnelManager().getTunnels()
                            .filter { it.state == Tunnel.State.UP }
                            .forEach { it.setStateAsync(Tunnel.State.DOWN) }
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            Log.i("TunnelList", "Amnezia connect cancelled generation=$generation reason=${cancelled.message ?: "no reason"}")
            // Rethrown so coroutine cancellation still propagates. Otherwise the general handler
            // below would treat it as a failure and rotate.
            throw cancelled
        } catch (e: Exception) {
            Log.e("TunnelList", "Amnezia connection failed generation=$generation", e)
            // A failure from a superseded generation shows nothing and never rotates, so stale
            // attempts cannot disturb the current one.
            if (isConnectionCommandCurrent(generation)) {
                Toast.makeText(context, "Connection failed, trying next...", Toast.LENGTH_SHORT).show()
                // Retry by rotating if fallback is active
                if (isFallbackEnabled || isRedModeActive) {
                    rotateConnection()
                }
            }
        }
    }

    private fun handleConnectionFailure() {
        // Runs on Main because it shows a Toast and touches the binding.
        lifecycleScope.launch(Dispatchers.Main) {
             Toast.makeText(context, "Connection failed", Toast.LENGTH_LONG).show()
             binding?.tunnelSwitch?.let { performDisconnect(it) }
        }
    }
    
    enum class Protocol { T1, T2 }
    
    companion object {
    }
}

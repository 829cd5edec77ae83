package org.amnezia.awg.fragment

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null
    private var hardConfigIndex: Int = 0
    internal var isRedModeActive: Boolean = false
    internal var userWantsConnect: Boolean = false
    private var connectionGeneration: Long = 0L
    private val backendCommandMutex = Mutex()
    private var disconnectJob: Job? = null
    private var isDisconnecting: Boolean = false

    companion object

    fun disconnectAll(): Job {
        // A repeat call while a disconnect is in flight returns the same job instead of launching
        // a second one.
        disconnectJob?.takeIf { isDisconnecting }?.let { return it }
        isDisconnecting = true
        // Bumping the generation makes any pending startClash for an earlier generation fail
        // isConnectionCommandCurrent and return without starting.
        connectionGeneration += 1
        persistConnectionCommandSynchronously()
        val disconnectGeneration = connectionGeneration
        val disconnectContext = requireContext().applicationContext
        // Сервисы останавливаем из application context, чтобы стоп не зависел от жизненного
        // цикла фрагмента.
        stopClash(disconnectGeneration)
        disconnectContext.stopService(Intent(disconnectContext, org.amnezia.awg.backend.GoBackend.VpnService::class.java))
        resetStats()

        return lifecycleScope.launch {
            var backendDown = false
            try {
                // The mutex keeps this stop sequence from interleaving with other backend
                // commands.
                backendDown = backendCommandMutex.withLock {
                    withContext(Dispatchers.IO) { stopBackendIo() }
                    val tunnels = Application.getTunnelManager().getTunnels()
                    tunnels.forEach { tunnel ->
                        if (tunnel.state != Tunnel.State.DOWN) {
                            tunnel.setStateAsync(Tunnel.State.DOWN)
                        }
                    }
                    binding?.tunnel?.setStateAsync(Tunnel.State.DOWN)
                    // True only if every tunnel reports DOWN; an empty list gives true. On
                    // exception backendDown stays false, so the visuals below are left unchanged.
                    tunnels.all { it.state == Tunnel.State.DOWN }
                }
            } catch (e: CancellationException) {
                // Отмена пробрасывается дальше; cleanup выполняется в finally ниже.
                Log.i("TunnelList", "Disconnect cancelled generation=$disconnectGeneration reason=${e.message ?: "no reason"}")
                throw e
            } catch (e: Exception) {
                Log.e("TunnelList", "Error stopping WireGuard tunnels", e)
            } finally {
                // Cleared in finally so the next disconnectAll launches a fresh job even after a
                // failure or cancellation.
                isDisconnecting = false
                // Final disconnect visuals only once every tunnel is down and no backend service remains.
                if (!userWantsConnect && backendDown &&
                    !isServiceRunning(org.amnezia.awg.backend.ClashService::class.java) &&
                    !isServiceRunning(org.amnezia.awg.backend.GoBackend.VpnService::class.java)) {
                    // Checking userWantsConnect keeps the switch on when a connect was requested
                    // while this job ran.
                    binding?.tunnelSwitch?.setCheckedInternal(false)
                    updateBreakerState(Tunnel.State.DOWN)
                    stopShieldRimAnimation()
                    resetStats()
                }
            }
        }.also { disconnectJob = it }
    }

    private fun startClash(generation: Long) {
        if (!isConnectionCommandCurrent(generation)) return
        // hardConfigIndex is zero-based: index 0 selects "config1.yaml". Red mode ignores the
        // index for the asset name.
        val assetName = if (isRedModeActive) "russia/moscow.yaml" else "config${hardConfigIndex + 1}.yaml"
        val intent = Intent(requireContext(), org.amnezia.awg.backend.ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", hardConfigIndex)
            putExtra("config_asset", assetName)
            putExtra("connection_generation", generation)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) requireContext().startForegroundService(intent)
        else requireContext().startService(intent)
        updateBreakerState(Tunnel.State.UP)
    }

    private fun stopClash(generation: Long) {
        val stopContext = requireContext()
        // Каждая START/STOP команда несёт генерацию подключения.
        val stopIntent = Intent(stopContext, org.amnezia.awg.backend.ClashService::class.java).apply {
            action = "STOP"
            putExtra("connection_generation", generation)
        }
        try {
            // STOP доставляется сервису до его остановки.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopContext.startForegroundService(stopIntent)
            else stopContext.startService(stopIntent)
        } catch (e: Exception) {
            Log.w("TunnelList", "Failed to deliver ordered XRay STOP generation=$generation", e)
        } finally {
            // Runs in finally so the service is stopped even when delivering STOP throws.
            stopContext.stopService(Intent(stopContext, org.amnezia.awg.backend.ClashService::class.java))
        }
    }

    private fun nextConnectionGeneration(): Long {
        connectionGeneration += 1
        persistConnectionCommandSynchronously()
        return connectionGeneration
    }

    /**
     * Both must hold: a disconnect clears the intent or advances the generation, making older
     * commands stale.
     */
    private fun isConnectionCommandCurrent(generation: Long): Boolean =
        userWantsConnect && generation == connectionGeneration
    private fun persistConnectionCommandSynchronously() {
        requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("user_wants_connect", userWantsConnect)
            .putLong("connection_generation", connectionGeneration)
            .commit()
    }
}

package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.amnezia.awg.config.Config

class ClashBackend(private val context: Context) : Backend {
    
    private val TAG = "ClashBackend"
    private var statusCallback: StatusCallback? = null
    // The tunnel this backend last started the service for; a stop clears it.
    private var startedTunnelName: String? = null
    
    override fun getRunningTunnelNames(): Set<String> {
        // No running tunnels are reported
        return setOf()
    }
    
    override fun getState(tunnel: Tunnel): Tunnel.State {
        // The tunnel is always reported as down
        return Tunnel.State.DOWN
    }
    
    override fun getStatistics(tunnel: Tunnel): Statistics {
        // Return empty statistics
        return Statistics()
    }
    
    override fun getVersion(): String {
        return "Xray/Clash Meta"
    }
    
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // Any exception from starting or stopping the service skips onStateChange and reports
        // DOWN, whatever state was asked for.
        try {
            val newState = when (state) {
                Tunnel.State.UP -> {
                    // Start Clash service with the appropriate config file
                    startClashService(tunnel, config)
                    state
                }
                Tunnel.State.DOWN -> {
                    // Stop Clash service
                    stopClashService()
                    state
                }
                Tunnel.State.TOGGLE -> {
                    // Toggle the state
                    toggleClashService(tunnel)
                }
            }
            
            // Notify the tunnel of the state change; a TOGGLE request reports the UP or DOWN it
            // resolved to.
            tunnel.onStateChange(newState)
            return newState
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set state $state for tunnel ${tunnel.name}", e)
            return Tunnel.State.DOWN
        }
    }
    
    private fun startClashService(tunnel: Tunnel, config: Config?) {
        val intent = Intent(context, ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", getConfigIndex(tunnel))
            // File names are 1-based while the index is 0-based: index 0 selects config1.yaml.
            putExtra("config_asset", "config${getConfigIndex(tunnel) + 1}.yaml")
        }
        
        // From Android O, a background app must start services with startForegroundService, and
        // the service must then call startForeground promptly. Stop requests take the same path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        
        startedTunnelName = tunnel.name
        Log.i(TAG, "Clash service started for tunnel: ${tunnel.name}")
    }
    
    private fun stopClashService() {
        val intent = Intent(context, ClashService::class.java).apply {
            action = "STOP"
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        
        startedTunnelName = null
        Log.i(TAG, "Clash service stop requested")
    }
    
    private fun toggleClashService(tunnel: Tunnel): Tunnel.State {
        // Toggling stops the service started for this tunnel, else starts it
        if (startedTunnelName == tunnel.name) {
            stopClashService()
            return Tunnel.State.DOWN
        }
        startClashService(tunnel, null)
        return Tunnel.State.UP
    }
    
    private fun getConfigIndex(tunnel: Tunnel): Int {
        // Map tunnel names to config file indexes
        return try {
            when {
                tunnel.name.contains("2", ignoreCase = true) -> 1
                tunnel.name.contains("3", ignoreCase = true) -> 2
                else -> 0 // Default to config1.yaml
            }
        } catch (e: Exception) {
            0 // Default to config1.yaml
        }
    }
    
    override fun getLastHandshake(tunnel: Tunnel): Long {
        return -3
    }
    
    override fun setStatusCallback(callback: StatusCallback?) {
        this.statusCallback = callback
    }
    
    // Method to notify the callback when VPN status changes
    fun notifyStatusChanged(isConnected: Boolean) {
        statusCallback?.onStatusChanged(isConnected)
    }
    
    override fun stopAll() {
        // Stop all running services by sending STOP action
        startedTunnelName = null
        val intent = Intent(context, ClashService::class.java).apply {
            action = "STOP"
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}

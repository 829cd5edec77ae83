/*
 * Drives one AmneziaWG tunnel per Node. connect parses the node's text config, reuses or creates a
 * tunnel named after the node through the Application's tunnel manager, and asks the backend to
 * bring it up. It remembers that tunnel in two fields that disconnect, stats and health all read,
 * so the flows report zeros or DEAD until a connect succeeds, and again after disconnect or reset.
 * Both flows poll the backend in endless loops on the IO dispatcher: byte totals about every 950
 * ms, handshake age every 4.5 s.
 */
package org.amnezia.awg.orchestrator

import android.content.Context
import android.util.Log

import java.io.ByteArrayInputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.model.ObservableTunnel

/**
 * Transport provider implementation using AmneziaWG Tunnel backend.
 * Uses AmneziaWG Backend directly via Application singleton.
 */
class AmneziaTransportProvider(
    private val context: Context
) : TransportProvider {
    
    private val TAG = "AmneziaTransport"
    
    /** Current active tunnel name */
    private var currentTunnelName: String? = null
    /**
     * Kept so that disconnect and both polling loops can reach the tunnel without looking it up by
     * name again.
     */
    private var currentTunnel: ObservableTunnel? = null
    
    /**
     * Connect to a node using AmneziaWG backend.
     */
    override suspend fun connect(node: Node): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val inputStream = ByteArrayInputStream(node.config.toByteArray(Charsets.UTF_8))
            val config = Config.parse(inputStream)
            
            // Use Application's TunnelManager and Backend
            val tunnelManager = Application.getTunnelManager()
            val allTunnels = tunnelManager.getTunnels()
            
            // Try to get existing tunnel, or create new one
            val tunnel = allTunnels[node.name] ?: tunnelManager.create(node.name, config)
            
            // Set before the backend call so that, if setState throws, the catch below clears both
            // fields together.
            currentTunnelName = node.name
            currentTunnel = tunnel
            
            // Bring up tunnel using AmneziaWG Backend
            val backend = Application.getBackend()
            backend.setState(tunnel, Tunnel.State.UP, config)
            
            Log.d(TAG, "Successfully connected to ${node.name}")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect to node: ${node.name}", e)
            // A tunnel created above stays registered in the manager, so the next connect with the
            // same node name finds and reuses it.
            currentTunnelName = null
            currentTunnel = null
            Result.failure(e)
        }
    }
    
    /**
     * Disconnect from tunnel using AmneziaWG backend.
     */
    override suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // With no remembered tunnel there is nothing to bring down, so repeated disconnect
            // calls succeed without touching the backend.
            val tunnelName = currentTunnelName ?: return@withContext Result.success(Unit)
            
            // Use Application's TunnelManager and Backend
            val tunnel = currentTunnel ?: Application.getTunnelManager().getTunnels()[tunnelName]
            // Even if neither the field nor a lookup by name yields a tunnel, the state below is
            // still cleared and success returned.
            if (tunnel != null) {
                val backend = Application.getBackend()
                // Bring down tunnel (config = null for DOWN state)
                backend.setState(tunnel, Tunnel.State.DOWN, null)
                Log.d(TAG, "Disconnected from tunnel: $tunnelName")
            }
            
            currentTunnelName = null
            currentTunnel = null
            Result.success(Unit)
        } catch (e: Exception) {
            // The fields are left set on failure, so a retry targets the same tunnel.
            Log.e(TAG, "Failed to disconnect", e)
            Result.failure(e)
        }
    }
    
    /**
     * Get traffic statistics (~950ms intervals).
     */
    override fun stats(): Flow<TrafficStats> = flow {
        // Measures the speeds from one sample to the next.
        val sampler = TrafficSampler()
        while (true) {
            // Read once per pass so that the tunnel queried below cannot change partway through an
            // iteration.
            val tunnel = currentTunnel
            if (tunnel != null) {
                try {
                    val backend = Application.getBackend()
                    val stats = backend.getStatistics(tunnel)
                    val rxTotal = stats.totalRx()
                    val txTotal = stats.totalTx()
                    
                    // The sampler is created outside the loop and receives cumulative totals, so
                    // it keeps the previous sample from one pass to the next.
                    emit(sampler.sample(rxTotal, txTotal))
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get stats", e)
                    // An error emits zeros instead of ending the flow, so collectors keep
                    // receiving updates.
                    emit(TrafficStats(0, 0, 0, 0))
                }
            } else {
                emit(TrafficStats(0, 0, 0, 0))
            }
            
            delay(950)
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Get health state.
     * Based on handshake timestamp freshness.
     */
    override fun health(): Flow<HealthState> = flow {
        while (true) {
            val tunnel = currentTunnel
            if (tunnel == null) {
                emit(HealthState.DEAD)
            } else {
                try {
                    val backend = Application.getBackend()
                    val lastHandshake = backend.getLastHandshake(tunnel)
                    // The handshake timestamp is compared in epoch seconds. For example, a
                    // handshake 150 s ago gives an age of 150, which maps to GOOD.
                    val handshakeAge = (System.currentTimeMillis() / 1000) - lastHandshake
                    
                    val health = when {
                        // A zero or negative timestamp means no handshake is recorded, so the
                        // result is DEAD whatever the computed age.
                        lastHandshake <= 0 -> HealthState.DEAD
                        handshakeAge < 120 -> HealthState.EXCELLENT  // <2 min
                        handshakeAge < 240 -> HealthState.GOOD       // <4 min
                        handshakeAge < 480 -> HealthState.POOR       // <8 min
                        else -> HealthState.DEAD                      // >8 min
                    }
                    emit(health)
                } catch (_: Exception) {
                    emit(HealthState.DEAD)
                }
            }
            
            delay(4500)
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Reset provider state.
     */
    override fun reset() {
        // Only the local references are cleared. The backend is not called, so a tunnel that is up
        // stays up.
        currentTunnelName = null
        currentTunnel = null
    }
    
    companion object {
        fun create(context: Context): AmneziaTransportProvider {
            return AmneziaTransportProvider(context)
        }
    }
}

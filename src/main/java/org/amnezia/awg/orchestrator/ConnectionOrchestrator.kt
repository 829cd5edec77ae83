/*
 * Runs the connection state machine: it picks a node, brings up its transport, watches its health,
 * and switches to another node when the connection degrades. connectBest or connect starts the
 * flow. startConnection maps the node type to one of two providers, publishes CONNECTING and then
 * CONNECTED, and starts monitoring on success. A failed connect, or a POOR/DEAD health report
 * after the grace period, goes through triggerFallback, which scores the node in FallbackManager
 * and connects the next one. disconnect resets the shared mutable state (currentNode,
 * currentProvider, lastConnectionTime and the two monitoring jobs). state and currentStats are
 * exposed read-only.
 */
package org.amnezia.awg.orchestrator

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.amnezia.awg.util.ZapLogger
import org.amnezia.awg.util.country.CountryDetector

class ConnectionOrchestrator private constructor(
    private val appContext: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {
    private val TAG = "ConnectionOrchestrator"

    companion object {
        @Volatile
        private var INSTANCE: ConnectionOrchestrator? = null

        fun getInstance(context: Context): ConnectionOrchestrator {
            // Double-checked locking: the Volatile read skips the lock once set, and the second
            // check stops two racing callers from creating two instances; only the application
            // context is kept.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ConnectionOrchestrator(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val _state = MutableStateFlow(ConnectionState.IDLE)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private val _currentStats = MutableStateFlow(TrafficStats(0L, 0L, 0L, 0L))
    val currentStats: StateFlow<TrafficStats> = _currentStats.asStateFlow()

    /**
     * There is one provider per node type, created once and reused for every connection.
     */
    private val amneziaProvider = AmneziaTransportProvider(appContext)
    private val xrayProvider = XrayTransportProvider(appContext)
    private val fallbackManager = FallbackManager()

    private var currentNode: Node? = null
    private var currentProvider: TransportProvider? = null
    private var healthJob: Job? = null
    private var statsJob: Job? = null

    fun setNodes(nodes: List<Node>) {
        fallbackManager.setNodes(nodes)
    }

    suspend fun connectBest(restrictedOverride: Boolean = false) {
        // isActive is false only for IDLE and FAILED, so a connection in progress or already up is
        // torn down before scanning.
        if (_state.value.isActive) {
            disconnect()
        }

        _state.value = ConnectionState.SCANNING
        ZapLogger.log("info", "Connecting to best available node")

        try {
            val countryCode = detectCountrySafely()
            // restrictedOverride forces restricted mode; otherwise the detected code, possibly
            // null, decides it.
            val isRestricted = restrictedOverride || CountryDetector.isRestrictedRegion(countryCode)
            val bestNode = fallbackManager.getNextNode(isRestricted)
            
            if (bestNode != null) {
                connect(bestNode)
            } else {
                Log.e(TAG, "No available nodes")
                _state.value = ConnectionState.FAILED
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to determine best node", e)
            _state.value = ConnectionState.FAILED
        }
    }

    /**
     * Unlike connectBest, this uses the given node directly, with no SCANNING state and no country
     * check.
     */
    suspend fun connect(node: Node) {
        if (_state.value.isActive) {
            disconnect()
        }

        currentNode = node
        ZapLogger.log("info", "Starting connection attempt",
            "connection_type" to node.type.value,
            "node_id" to node.id,
            "node_name" to node.name
        )
        
        startConnection(node)
    }

    private suspend fun startConnection(node: Node) {
        // This when is exhaustive over NodeType, so a new type needs branches here and in both
        // state mappings below.
        val provider: TransportProvider = when (node.type) {
            NodeType.T1 -> amneziaProvider
            NodeType.T2 -> xrayProvider
        }
        // Stored before connecting so disconnect can reach a provider even while it is still
        // connecting.
        currentProvider = provider

        _state.value = when (node.type) {
            NodeType.T1 -> ConnectionState.CONNECTING_T1
            NodeType.T2 -> ConnectionState.CONNECTING_T2
        }

        val result = provider.connect(node)

        if (result.isSuccess) {
            _state.value = when (node.type) {
                NodeType.T1 -> ConnectionState.CONNECTED_T1
                NodeType.T2 -> ConnectionState.CONNECTED_T2
            }
            // This timestamp starts the 15 s grace period that handleHealthChange measures
            // against.
            lastConnectionTime = System.currentTimeMillis()
            fallbackManager.reportSuccess(node)
            startMonitoring(provider)
            Log.i(TAG, "Successfully connected to ${node.name} (${node.type})")
            ZapLogger.log("info", "Successfully connected",
                "connection_type" to node.type.value,
                "node_id" to node.id,
                "node_name" to node.name,
                "status" to "success"
            )
        } else {
            handleFailure(node, result.exceptionOrNull())
        }
    }

    /**
     * Zero means no connection; elapsed time is then the whole epoch time, so no grace period
     * applies.
     */
    private var lastConnectionTime = 0L

    private fun startMonitoring(provider: TransportProvider) {
        // Stops the previous collectors so that only this provider's health and stats are
        // observed.
        cancelMonitoring()

        healthJob = provider.health()
            .onEach { healthState ->
                handleHealthChange(healthState)
            }
            .launchIn(scope)

        statsJob = provider.stats()
            .onEach { stats ->
                _currentStats.value = stats
            }
            .launchIn(scope)
    }

    private fun handleHealthChange(health: HealthState) {
        ZapLogger.log("warn", "Connection health change",
            "health_state" to health.name,
            "node_id" to currentNode?.id,
            "node_name" to currentNode?.name
        )
        
        // EXCELLENT and GOOD are only logged. For example, DEAD at 9000 ms after connecting is
        // ignored, while DEAD at 20000 ms starts a fallback if still connected.
        if (health == HealthState.DEAD || health == HealthState.POOR) {
            val timeSinceConnection = System.currentTimeMillis() - lastConnectionTime
            // Ignore early DEAD/POOR health states within 15 seconds of connection
            if (timeSinceConnection < 15000) {
                Log.d(TAG, "Ignoring $health health state during 15s grace period (elapsed: ${timeSinceConnection}ms)")
                return
            }
            
            Log.w(TAG, "Poor connection health detected: $health")
            // Only an established connection falls back, so reports during connecting or switching
            // start nothing; launch is needed because this flow callback cannot suspend.
            if (_state.value.isConnected) {
                scope.launch {
                    triggerFallback()
                }
            }
        }
    }

    private suspend fun triggerFallback() {
        _state.value = ConnectionState.SWITCHING_FALLBACK
        
        // Raising the current node's score lets the lowest-score pick move to another node when
        // scores were equal; coming from handleFailure, this is a second increment.
        currentNode?.let { fallbackManager.reportFailure(it) }

        // No override applies here; restricted mode comes only from the detected country.
        val countryCode = detectCountrySafely()
        val isRestricted = CountryDetector.isRestrictedRegion(countryCode)
        val nextNode = fallbackManager.getNextNode(isRestricted)

        // getNextNode returns null only when no active node is loaded, so with one active node the
        // same node is picked again.
        if (nextNode == null) {
            Log.e(TAG, "No more fallback nodes available")
            ZapLogger.log("error", "Fallback failed: no more nodes available",
                "from_node" to currentNode?.name
            )
            _state.value = ConnectionState.FAILED
            return
        }

        Log.i(TAG, "Falling back to node: ${nextNode.name}")
        ZapLogger.log("info", "Triggering reconnection / fallback",
            "from_node" to currentNode?.name,
            "to_node" to nextNode.name,
            "to_node_type" to nextNode.type.value,
            "reason" to "degraded connection health"
        )

        // After 1.5 s, connect tears down the current provider, because SWITCHING_FALLBACK counts
        // as active.
        delay(1500)
        connect(nextNode)
    }

    private suspend fun handleFailure(node: Node, error: Throwable?) {
        Log.e(TAG, "Connection to ${node.name} failed", error)
        ZapLogger.log("error", "Connection failed",
            "connection_type" to node.type.value,
            "node_id" to node.id,
            "node_name" to node.name,
            "error" to error?.message
        )
        
        fallbackManager.reportFailure(node)
        triggerFallback()
    }

    /**
     * Detection runs on IO, and any exception becomes null so node selection can proceed without a
     * country.
     */
    private suspend fun detectCountrySafely(): String? = withContext(Dispatchers.IO) {
        try {
            CountryDetector.detectCountry(appContext)
        } catch (e: Exception) {
            Log.w(TAG, "Country detection failed, using default", e)
            null
        }
    }

    suspend fun disconnect() {
        // Monitoring stops first, so the old provider's health flow cannot start a fallback during
        // teardown.
        cancelMonitoring()
        ZapLogger.log("info", "Disconnecting",
            "node_id" to currentNode?.id,
            "node_name" to currentNode?.name,
            "connection_type" to currentNode?.type?.value
        )
        currentProvider?.disconnect()
        currentProvider = null
        currentNode = null
        lastConnectionTime = 0L
        _currentStats.value = TrafficStats(0L, 0L, 0L, 0L)
        _state.value = ConnectionState.IDLE
    }

    private fun cancelMonitoring() {
        healthJob?.cancel()
        statsJob?.cancel()
        healthJob = null
        statsJob = null
    }
}

/**
 * Extension: checks if a tunnel connection is actively engaged
 * (anything except IDLE or FAILED).
 */
private val ConnectionState.isActive: Boolean get() = when (this) {
    // FAILED counts as inactive, so a later connect skips disconnect and simply replaces
    // currentProvider.
    ConnectionState.IDLE, ConnectionState.FAILED -> false
    else -> true
}

/**
 * Extension: checks if we have an established connection on any tier.
 */
private val ConnectionState.isConnected: Boolean get() = when (this) {
    // SWITCHING_FALLBACK and the other in-between states are not connected, so health events then
    // start no further fallback.
    ConnectionState.CONNECTED_T1, ConnectionState.CONNECTED_T2 -> true
    else -> false
}

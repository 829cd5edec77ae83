package org.amnezia.awg.orchestrator

import kotlinx.coroutines.flow.Flow

/**
 * Transport provider interface.
 * 
 * Each transport implementation must implement this interface
 * to work with the orchestrator.
 */
interface TransportProvider {
    
    /**
     * Connect to the specified node.
     * 
     * @param node The node to connect to
     * @return Success or failure
     */
    suspend fun connect(node: Node): Result<Unit>
    
    /**
     * Disconnect from the current node.
     * 
     * @return Success or failure
     */
    suspend fun disconnect(): Result<Unit>
    
    /**
     * Get health state as a Flow.
     */
    fun health(): Flow<HealthState>
    
    /**
     * Get traffic statistics as a Flow.
     */
    fun stats(): Flow<TrafficStats>
    
    /**
     * Reset transport state. Does nothing by default.
     */
    fun reset() {}
}

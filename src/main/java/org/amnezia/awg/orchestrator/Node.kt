package org.amnezia.awg.orchestrator

/**
 * Represents a single VPN node (endpoint) in the fallback pool.
 *
 * @property id Unique identifier for the node.
 * @property name Human-readable name for UI display.
 * @property type Protocol tier — [NodeType.T1] or [NodeType.T2].
 * @property config Config string for the node.
 * @property country Optional country for UI display.
 * @property latencyMs Last measured latency in milliseconds (null if unknown).
 * @property isActive Whether this node may be selected.
 */
data class Node(
    val id: String,
    val name: String,
    val type: NodeType,
    val config: String,
    val country: String? = null,
    val latencyMs: Int? = null,
    val isActive: Boolean = true
) {
    /**
     * NodeType has only two values, so every node is exactly one of isT1 or isT2. Both counts in
     * setNodes' log add up to the total.
     */
    val isT1: Boolean get() = type == NodeType.T1
    val isT2: Boolean get() = type == NodeType.T2
}

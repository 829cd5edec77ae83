package org.amnezia.awg.orchestrator

import android.util.Log

/**
 * Manages the pool of fallback nodes and selects the next available one.
 *
 * Implements a scoring mechanism: nodes that have repeatedly failed get
 * lower priority, while recently succeeded nodes are preferred.
 */
class FallbackManager {

    private val TAG = "FallbackManager"

    /** All known nodes, in priority order. */
    private val nodes = mutableListOf<Node>()

    /** Node failure scores: nodeId -> failure score. */
    private val nodeScores = mutableMapOf<String, Int>()

    /** Index of the last used node (reset when nodes or scores are reset). */
    private var lastUsedIndex = -1

    /**
     * Load or replace the node list.
     * All previous scores are preserved.
     */
    fun setNodes(newNodes: List<Node>) {
        // Scores are keyed by node id and are not cleared here. Ids that reappear in the new list
        // keep their failure history.
        nodes.clear()
        nodes.addAll(newNodes)
        lastUsedIndex = -1
        Log.d(TAG, "Loaded ${nodes.size} nodes (${nodes.count { it.isT2 }} T2, ${nodes.count { it.isT1 }} T1)")
    }

    /**
     * Get the next best node to try.
     *
     * Strategy:
     * - In restricted mode, prefer an active T2 node.
     * - Otherwise (or if no T2 node is active), consider all active nodes.
     * - Among candidates, pick the one with the lowest failure score.
     *
     * @param restricted Whether the current operation is in restricted-network mode.
     * @return Next node to try, or null if no options remain.
     */
    fun getNextNode(restricted: Boolean): Node? {
        if (nodes.isEmpty()) return null

        // Primary candidates: active T2 nodes in restricted mode
        if (restricted) {
            // Inactive T2 nodes are skipped. If no T2 node is active, restricted mode falls
            // through to all active nodes, T1 included.
            val primary = nodes.filter { it.isT2 && it.isActive }

            // If primary candidates exist, pick the best one
            if (primary.isNotEmpty()) {
                return selectBestNode(primary)
            }
        }

        // Secondary: any active node
        val secondary = nodes.filter { it.isActive }
        return if (secondary.isEmpty()) null else selectBestNode(secondary)
    }

    /**
     * Select the best node from a candidate list.
     * Scoring: lower score = better. Ties broken by original priority order.
     */
    private fun selectBestNode(candidateNodes: List<Node>): Node? {
        // A missing score counts as 0, and ties go to the earlier position in nodes. For example,
        // scores A=1, B=0, C=0 select B.
        return candidateNodes.sortedWith(compareBy<Node> { nodeScores[it.id] ?: 0 }.thenBy { nodes.indexOf(it) }).firstOrNull()?.also {
            lastUsedIndex = nodes.indexOf(it)
        }
    }

    /**
     * Report a node as failed. Increments its failure score.
     */
    fun reportFailure(node: Node) {
        val current = nodeScores[node.id] ?: 0
        // Each failure adds one, with no upper cap.
        nodeScores[node.id] = current + 1
        Log.w(TAG, "Failure reported for ${node.name} (${node.type.value}). Score: ${nodeScores[node.id]}")
    }

    /**
     * Report a node as successful. Decrements its failure score (min 0).
     */
    fun reportSuccess(node: Node) {
        val current = nodeScores[node.id] ?: 0
        // The score never drops below 0. Success on a node that was never scored adds no map
        // entry.
        if (current > 0) {
            nodeScores[node.id] = current - 1
            Log.d(TAG, "Success on ${node.name}. Score reduced to ${nodeScores[node.id]}")
        }
    }

    /**
     * Reset failure scores for all nodes.
     */
    fun resetScores() {
        nodeScores.clear()
        lastUsedIndex = -1
        Log.i(TAG, "All node scores have been reset")
    }

    /**
     * Get the current score for a specific node.
     */
    fun getNodeScore(nodeId: String): Int = nodeScores[nodeId] ?: 0

    /**
     * Get a sorted list of all nodes by their failure score (best first).
     */
    fun getSortedNodes(): List<Node> {
        // The sort is stable, so equal scores keep list order. Inactive nodes are included.
        return nodes.sortedWith(compareBy<Node> { nodeScores[it.id] ?: 0 })
    }

    companion object {
        /**
         * Creates a manager with an empty node list.
         */
        fun create(): FallbackManager {
            return FallbackManager()
        }
    }
}

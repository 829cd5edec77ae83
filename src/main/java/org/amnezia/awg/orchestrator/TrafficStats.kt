package org.amnezia.awg.orchestrator

/**
 * Traffic statistics.
 */
data class TrafficStats(
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val rxSpeed: Long = 0,
    val txSpeed: Long = 0
) {
    /**
     * Sums both directions, e.g. 300 received plus 200 sent gives 500.
     */
    val totalBytes: Long get() = rxBytes + txBytes

    companion object {
        val EMPTY = TrafficStats()
    }
}

package org.amnezia.awg.orchestrator

import android.os.SystemClock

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

/**
 * Turns running byte totals into [TrafficStats] whose speeds are bytes per second since the
 * previous sample, e.g. 650000 more bytes in 1000 ms gives 650000. The first sample, and counters
 * that went back (a new tunnel, a restarted core), give 0.
 */
internal class TrafficSampler {
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastAt = 0L

    fun sample(rx: Long, tx: Long): TrafficStats {
        val now = SystemClock.elapsedRealtime()
        val elapsedMs = now - lastAt
        fun rate(total: Long, previous: Long) =
            if (lastAt == 0L || elapsedMs <= 0 || total < previous) 0 else (total - previous) * 1000 / elapsedMs
        val stats = TrafficStats(rx, tx, rate(rx, lastRx), rate(tx, lastTx))
        lastRx = rx
        lastTx = tx
        lastAt = now
        return stats
    }
}

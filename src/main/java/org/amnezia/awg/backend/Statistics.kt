package org.amnezia.awg.backend

/** Byte counters of a tunnel, summed over its peers. */
class Statistics {
    private val peers = mutableMapOf<String, Pair<Long, Long>>()

    fun add(publicKey: String, rx: Long, tx: Long) {
        peers[publicKey] = rx to tx
    }

    fun totalRx(): Long = peers.values.sumOf { it.first }

    fun totalTx(): Long = peers.values.sumOf { it.second }
}

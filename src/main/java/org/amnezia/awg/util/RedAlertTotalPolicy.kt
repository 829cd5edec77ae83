package org.amnezia.awg.util

/**
 * True when any delay is positive; an empty list gives false.
 */
object RedAlertTotalPolicy {
    fun hasReachableProxy(delaysMillis: List<Int>): Boolean =
        delaysMillis.any { it > 0 }
}

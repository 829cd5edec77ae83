/*
 * Picks the next protocol and indices after a failed connection, or none in red alert.
 */
package org.amnezia.awg.util

object ConnectionFailoverPolicy {
    fun next(
        redAlert: Boolean,
        currentProtocol: RecoveryProtocol,
        fastIndex: Int,
        hardIndex: Int,
        fastCount: Int,
        hardCount: Int,
    ): ConnectionFailoverTarget? {
        // Counts below 1 act as 1, and indices are clamped, so fastIndex 5 with fastCount 3
        // becomes 2.
        val fast = fastCount.coerceAtLeast(1)
        val hard = hardCount.coerceAtLeast(1)
        val currentFast = fastIndex.coerceIn(0, fast - 1)
        val currentHard = hardIndex.coerceIn(0, hard - 1)
        if (redAlert) return null
        return when (currentProtocol) {
            // With fastCount 3, fastIndex 2 moves on to T2 at indices 0 and 0.
            RecoveryProtocol.T1 -> {
                val next = currentFast + 1
                if (next < fast) ConnectionFailoverTarget(RecoveryProtocol.T1, next, currentHard)
                else ConnectionFailoverTarget(RecoveryProtocol.T2, 0, 0)
            }
            // T2 only cycles hard indices, wrapping to 0, and never returns to T1.
            RecoveryProtocol.T2 -> {
                val next = currentHard + 1
                if (next < hard) ConnectionFailoverTarget(RecoveryProtocol.T2, currentFast, next)
                else ConnectionFailoverTarget(RecoveryProtocol.T2, currentFast, 0)
            }
        }
    }
}

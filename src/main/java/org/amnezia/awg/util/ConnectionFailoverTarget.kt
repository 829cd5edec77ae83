/*
 * Holds the protocol and the fast and hard indices that ConnectionFailoverPolicy.next picks.
 */
package org.amnezia.awg.util

data class ConnectionFailoverTarget(
    val protocol: RecoveryProtocol,
    val fastIndex: Int,
    val hardIndex: Int,
)

package org.amnezia.awg.orchestrator

/**
 * Extension: checks if a tunnel connection is actively engaged
 * (anything except IDLE or FAILED).
 */
private fun ConnectionState.isActive() = when (this) {
    // FAILED counts as inactive just like IDLE, so a failed machine is treated as having nothing
    // in progress.
    ConnectionState.IDLE, ConnectionState.FAILED -> false
    else -> true
}

/**
 * Extension: checks if we have an established connection on any tier.
 */
private fun ConnectionState.isConnected() = when (this) {
    ConnectionState.CONNECTED_T1, ConnectionState.CONNECTED_T2 -> true
    else -> false
}

package org.amnezia.awg.orchestrator

/**
 * Represents the current state of the orchestrator state machine.
 */
enum class ConnectionState {
    /** Initial state — no active connection. */
    IDLE,

    /** Scan in progress. */
    SCANNING,

    /** Attempting to establish T1 tunnel. */
    CONNECTING_T1,

    /** T1 tunnel is active. */
    CONNECTED_T1,

    /** Attempting to establish (or switch to) T2 tunnel. */
    CONNECTING_T2,

    /** T2 tunnel is active. */
    CONNECTED_T2,

    /** Current tunnel degraded. */
    DEGRADED,

    /** Switching to the next available node/tier. */
    SWITCHING_FALLBACK,

    /** Attempting to re-establish the connection. */
    RECONNECTING,

    /** All fallback attempts exhausted. */
    FAILED;

}

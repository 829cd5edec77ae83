package org.amnezia.awg.orchestrator

/**
 * Health assessment of the current tunnel.
 */
enum class HealthState {
    /** Tunnel is operating normally. */
    EXCELLENT,

    /** Tunnel is operating with acceptable quality. */
    GOOD,

    /** Tunnel quality is degraded. */
    POOR,

    /** Tunnel is completely dead. */
    DEAD;

    /** Whether the state is considered healthy enough for normal operation. */
    val isHealthy: Boolean
        get() = this == EXCELLENT || this == GOOD

    /** Whether fallback should be triggered when in this state. */
    fun needsFallback(): Boolean = this == POOR || this == DEAD
}

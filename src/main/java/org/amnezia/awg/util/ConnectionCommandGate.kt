/*
 * Orders start and stop commands by a generation number so that late or repeated commands cannot
 * undo a newer one; every method synchronizes on the instance.
 */
package org.amnezia.awg.util

/**
 * Tracks the newest connection command.
 *
 * Older commands are ignored and a stop command invalidates start commands
 * requested before it.
 */
class ConnectionCommandGate(
    initialGeneration: Long = -1,
    initiallyRunning: Boolean = false
) {
    private var latestGeneration = initialGeneration
    private var running = initiallyRunning

    @Synchronized
    fun acceptStart(generation: Long): Boolean {
        if (generation < latestGeneration) return false
        // Starting from -1: acceptStart(3) and acceptStop(3) succeed, then acceptStart(3) fails
        // while acceptStart(4) succeeds. A repeated start of the current running generation is
        // accepted again.
        if (generation == latestGeneration && !running) return false
        latestGeneration = generation
        running = true
        return true
    }

    @Synchronized
    fun acceptStop(generation: Long): Boolean {
        // Equal generations pass, so a stop cancels a start of the same generation.
        if (generation < latestGeneration) return false
        latestGeneration = generation
        running = false
        return true
    }

    @Synchronized
    fun isCurrentStart(generation: Long): Boolean = running && generation == latestGeneration

    @Synchronized
    fun isCurrentStop(generation: Long): Boolean = !running && generation == latestGeneration

    @Synchronized
    fun shouldRun(): Boolean = running
}

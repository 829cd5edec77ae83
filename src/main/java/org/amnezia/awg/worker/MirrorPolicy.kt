/*
 * Filters out disabled, blank or circuit-open mirrors and orders the rest, lowest priority value
 * first.
 */
package org.amnezia.awg.worker

object MirrorPolicy {

    fun candidates(
        mirrors: List<MirrorEndpoint>,
        circuitOpen: (String) -> Boolean = { false }
    ): List<MirrorEndpoint> {
        return mirrors
            .asSequence()
            .filter { it.enabled && it.url.isNotBlank() && !circuitOpen(it.url) }
            .sortedBy { it.priority }
            .toList()
    }
}

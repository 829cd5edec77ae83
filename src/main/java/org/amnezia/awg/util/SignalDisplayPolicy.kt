/*
 * Keeps unacknowledged signals that have a non-blank title or message, in input order.
 */
package org.amnezia.awg.util

import org.amnezia.awg.backend.api.Signal

object SignalDisplayPolicy {
    fun pending(signals: List<Signal>): List<Signal> =
        signals.filter { !it.acknowledged && (!it.title.isNullOrBlank() || !it.message.isNullOrBlank()) }

    fun next(signals: List<Signal>): Signal? = pending(signals).firstOrNull()

    /**
     * Each signal shows its title, or its message when the title is blank, joined by " | ".
     */
    fun marqueeText(signals: List<Signal>): String = pending(signals)
        .mapNotNull { signal -> signal.title?.takeIf { it.isNotBlank() } ?: signal.message?.takeIf { it.isNotBlank() } }
        .joinToString(" | ")
}

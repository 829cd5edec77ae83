/*
 * Holds one mirror URL with its sort priority and on/off flag.
 */
package org.amnezia.awg.worker

data class MirrorEndpoint(
    val url: String,
    val priority: Int = 0,
    val enabled: Boolean = true
)

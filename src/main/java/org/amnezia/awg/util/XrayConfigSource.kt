/*
 * Pairs a config's text with a label naming where it came from.
 */
package org.amnezia.awg.util

data class XrayConfigSource(
    val source: String,
    val content: String,
)

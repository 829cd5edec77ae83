/*
 * Trims a nullable string, giving null when nothing remains.
 */
package org.amnezia.awg.util

internal fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

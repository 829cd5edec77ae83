/*
 * Turns a config file name into a zero-based index, falling back to a numeric config string, then
 * to 0.
 */
package org.amnezia.awg.util

import kotlin.ranges.coerceAtLeast

object XrayConfigIndex {
    private val numberedConfig = Regex("""(?i)(?:^|[/_])config(\d+)\.ya?ml$""")
    private val numberedName = Regex("""(?i)(?:config|client|xray)(\d+)""")

    fun resolve(name: String, config: String? = null): Int {
        val numericIndex = (numberedConfig.find(name.trim()) ?: numberedName.find(name.trim()))
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
        // The number in the name is 1-based: config3.yaml gives 2, while config0 falls through.
        if (numericIndex != null && numericIndex > 0) return numericIndex - 1
        // Negative values clamp to 0.
        config?.trim()?.toIntOrNull()?.let { return it.coerceAtLeast(0) }
        return 0
    }
}

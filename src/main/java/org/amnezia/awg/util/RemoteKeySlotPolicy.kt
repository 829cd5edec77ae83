/*
 * Gives each remote key filename a distinct zero-based slot, taken from names like client3 or
 * config3.conf when possible, otherwise the lowest free one.
 */
package org.amnezia.awg.util

object RemoteKeySlotPolicy {
    private val numberedKey = Regex("""(?i)^(?:client|config)(\d+)(?:\.[a-z0-9]+)?$""")

    /**
     * Reads only the last path segment; "client3.conf" gives 2, while client0, oversized or
     * unnumbered names give null.
     */
    fun canonicalSlot(filename: String): Int? {
        val value = numberedKey.matchEntire(filename.substringAfterLast('/').trim())
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?: return null
        if (value <= 0) return null
        return value - 1
    }

    fun assign(filenames: List<String>): List<Int> {
        val used = mutableSetOf<Int>()
        var next = 0
        return filenames.map { filename ->
            val canonical = canonicalSlot(filename)
            // A repeated canonical slot falls back to the lowest free one: [config2, x, client2]
            // gives [1, 0, 2].
            if (canonical != null && used.add(canonical)) canonical else {
                while (next in used) next++
                next.also {
                    used.add(it)
                    next++
                }
            }
        }
    }
}

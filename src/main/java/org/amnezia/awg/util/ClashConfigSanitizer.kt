/*
 * Rewrites Clash YAML line by line while tracking the top-level section. Loopback DNS listen lines
 * are dropped. When proxies and proxy-groups both hold an entry named Proxy, the first proxy
 * becomes main and the Proxy group's members are renamed to match. The newline style and any
 * trailing newline are kept.
 */
package org.amnezia.awg.util

object ClashConfigSanitizer {
    private val loopbackDnsListen = Regex("^\\s*listen:\\s*127\\.0\\.0\\.1:\\d+\\s*(?:#.*)?$")
    private val proxyNameLine = Regex("^(\\s*-\\s*name:\\s*)([\"']?)Proxy\\2\\s*(#.*)?$")
    private val namedEntryLine = Regex("^\\s*-\\s*name:\\s*([\"']?)([^\"']+?)\\1\\s*(?:#.*)?$")
    private val proxyGroupMemberLine = Regex("^(\\s*-\\s*)([\"']?)Proxy\\2\\s*(#.*)?$")

    fun sanitize(raw: String): String {
        val newline = if (raw.contains("\r\n")) "\r\n" else "\n"
        val rawLines = raw.replace("\r\n", "\n").split('\n')
        val hadFinalNewline = raw.endsWith("\n")
        // After a final newline, split leaves an empty last element; dropping it here and adding
        // the newline back at the end keeps it from doubling.
        val lines = if (hadFinalNewline) rawLines.dropLast(1) else rawLines
        val safeNamedProxyPresent = hasNamedEntryInSection(lines, "proxies", "Proxy") &&
            hasNamedEntryInSection(lines, "proxy-groups", "Proxy")
        val output = ArrayList<String>()
        var section = ""
        var renamedProxy = false
        var activeGroupIsProxy = false
        for (rawLine in lines) {
            var line = rawLine
            val key = topLevelKey(line)
            if (key != null) {
                section = key
                activeGroupIsProxy = false
            }
            if (section == "proxy-groups") {
                val group = namedEntryLine.matchEntire(line)
                if (group != null) {
                    // Each named entry in proxy-groups starts a new group, so members are renamed
                    // only until the next entry.
                    activeGroupIsProxy = group.groupValues[2] == "Proxy"
                }
            }
            if (loopbackDnsListen.matches(line)) continue
            if (safeNamedProxyPresent && section == "proxies" && !renamedProxy) {
                proxyNameLine.matchEntire(line)?.let {
                    line = it.groupValues[1] + "main" + it.groupValues[3]
                    renamedProxy = true
                }
            } else if (safeNamedProxyPresent && section == "proxy-groups" && activeGroupIsProxy) {
                // The group's own line "- name: Proxy" does not match this pattern, so the group
                // keeps its name while "- Proxy" members become "- main".
                proxyGroupMemberLine.matchEntire(line)?.let {
                    line = it.groupValues[1] + "main" + it.groupValues[3]
                }
            }
            output += line
        }
        return output.joinToString(newline) + if (hadFinalNewline) newline else ""
    }

    private fun hasNamedEntryInSection(lines: List<String>, sectionName: String, entryName: String): Boolean {
        val exactName = Regex("^\\s*-\\s*name:\\s*([\"']?)${Regex.escape(entryName)}\\1\\s*(?:#.*)?$")
        var section = ""
        return lines.any { line ->
            topLevelKey(line)?.let { section = it }
            section == sectionName && exactName.matches(line)
        }
    }

    /**
     * Only unindented lines with a colon after the first character count: "proxies:" gives
     * proxies, and "  dns:" gives null.
     */
    private fun topLevelKey(line: String): String? {
        if (line.isBlank() || line.first().isWhitespace()) return null
        val colon = line.indexOf(':')
        return if (colon > 0) line.substring(0, colon).trim() else null
    }
}

/*
 * Parses and writes back AmneziaWG-style tunnel text. parse sorts lines into one [Interface] list
 * and one list per [Peer] of raw key/value pairs, then hands them to Interface.parse and
 * Peer.parse. Builder assembles the Config. The companion's key, number, list and settings helpers
 * check values and throw BadConfigException on bad input. toAwgQuickString writes each section's
 * settings back in their stored order.
 */
package org.amnezia.awg.config

import java.io.IOException
import java.io.InputStream
import android.util.Base64

/**
 * A tunnel's config: one [Interface] and its [Peer]s, as in the AmneziaWG .conf text, with the
 * obfuscation keys Jc, Jmin, Jmax, S1, S2 and H1–H4 beside the WireGuard ones.
 */
class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {

    /** The same text back, normalised: what FileConfigStore writes. */
    fun toAwgQuickString(): String = buildString {
        append("[Interface]\n")
        // Each value is written with its toString form, in the map's iteration order.
        `interface`.settings.forEach { (key, value) -> append("$key = $value\n") }
        peers.forEach { peer ->
            append("\n[Peer]\n")
            peer.settings.forEach { (key, value) -> append("$key = $value\n") }
        }
    }

    class Builder {
        private var `interface`: Interface? = null
        private val peers = mutableListOf<Peer>()

        fun setInterface(value: Interface) = apply { `interface` = value }

        fun addPeers(values: Collection<Peer>) = apply { peers.addAll(values) }

        /**
         * build copies the peers, so later addPeers calls do not change a built Config. A missing
         * interface throws IllegalStateException, not BadConfigException.
         */
        fun build(): Config = Config(`interface` ?: throw IllegalStateException("An [Interface] is required"), peers.toList())
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class, BadConfigException::class)
        fun parse(stream: InputStream): Config {
            // interfaceLines also serves as the flag for an [Interface] already seen; section
            // points at the list that new pairs go to.
            var interfaceLines: MutableList<Pair<String, String>>? = null
            val peerLines = mutableListOf<MutableList<Pair<String, String>>>()
            var section: MutableList<Pair<String, String>>? = null
            stream.bufferedReader().useLines { lines ->
                lines.forEachIndexed { index, raw ->
                    val line = raw.substringBefore('#').trim()
                    // Text after '#' has already been cut, so comment-only and blank lines are
                    // skipped, and a '#' inside a value ends it.
                    if (line.isEmpty()) return@forEachIndexed
                    // Headers match in any case, e.g. [PEER]. Each [Peer] starts a new list, while
                    // a second [Interface] is an error; line numbers in messages are 1-based.
                    when (line.lowercase()) {
                        "[interface]" -> {
                            if (interfaceLines != null) throw BadConfigException("Line ${index + 1}: a second [Interface]")
                            section = mutableListOf<Pair<String, String>>().also { interfaceLines = it }
                        }
                        "[peer]" -> section = mutableListOf<Pair<String, String>>().also { peerLines += it }
                        else -> {
                            // A key line before any header fails.
                            val current = section ?: throw BadConfigException("Line ${index + 1}: outside a section")
                            if ('=' !in line) throw BadConfigException("Line ${index + 1}: not a key = value line")
                            // The split is at the first '=', so a Base64 value ending in '=' stays
                            // whole: "PublicKey = ab=" gives (PublicKey, ab=).
                            current += line.substringBefore('=').trim() to line.substringAfter('=').trim()
                        }
                    }
                }
            }
            // Text without an [Interface] fails here, after the whole stream has been read; zero
            // peers is allowed.
            val iface = Interface.parse(interfaceLines ?: throw BadConfigException("No [Interface] section"))
            return Builder().setInterface(iface).addPeers(peerLines.map { Peer.parse(it) }).build()
        }

        internal fun key(value: String, name: String): String {
            val bytes = try {
                // Bad Base64 becomes null, so bad text and wrong length give the same error; 32
                // bytes encode to 44 characters ending in one '='.
                Base64.decode(value, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                null
            }
            if (bytes?.size != 32) throw BadConfigException("$name is not a 32-byte Base64 key")
            return value
        }

        /**
         * Non-numeric and out-of-range values both fail: with range 1..10, both "11" and "x"
         * throw.
         */
        internal fun number(value: String, name: String, range: LongRange): Long =
            value.toLongOrNull()?.takeIf { it in range } ?: throw BadConfigException("$name must be a number in $range")

        /**
         * "a, ,b," gives [a, b], because entries are trimmed and empty ones dropped.
         */
        internal fun list(value: String) = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /** Each key once, under its canonical spelling; the key's check gives the stored value. */
        internal fun settings(
            lines: List<Pair<String, String>>,
            keys: Map<String, (String) -> Any>,
            section: String
        ): Map<String, Any> {
            // Lookup ignores case, but the result stores the keys map's own spelling, so "MTU" and
            // "mtu" land under one key.
            val canonical = keys.keys.associateBy { it.lowercase() }
            val result = linkedMapOf<String, Any>()
            lines.forEach { (rawKey, value) ->
                val key = canonical[rawKey.lowercase()] ?: throw BadConfigException("Unknown key $rawKey in [$section]")
                // Duplicates are caught after canonicalising, so two spellings of one key in a
                // section count as given twice.
                if (key in result) throw BadConfigException("$key given twice in [$section]")
                // The check's return value is what gets stored, so a check can convert text, say
                // to a number, or reject it by throwing; the linked map keeps the input order for
                // output.
                result[key] = keys.getValue(key)(value)
            }
            return result
        }
    }
}

/*
 * Parses and prints address/prefix pairs from config text. parseAddress accepts only numeric IPv4
 * or IPv6 text, optionally in brackets, and parse adds the prefix after the slash, defaulting it
 * to the full address width.
 */
package org.amnezia.awg.config

import java.net.Inet4Address
import java.net.InetAddress

/** An address with its prefix length, as in "10.0.0.2/32". */
data class InetNetwork(val address: InetAddress, val mask: Int) {
    override fun toString() = "${address.hostAddress}/$mask"

    companion object {
        private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        private val IPV6 = Regex("^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*$")

        /** A numeric address only: a host name is refused, so no lookup ever runs. */
        fun parseAddress(text: String): InetAddress {
            // Brackets are stripped so "[fd00::1]" reads like "fd00::1".
            val literal = text.trim().removePrefix("[").removeSuffix("]")
            if (!IPV4.matches(literal) && !IPV6.matches(literal)) throw BadConfigException("Not a numeric address: $text")
            if (IPV4.matches(literal) && literal.split('.').any { it.toInt() > 255 }) throw BadConfigException("Bad address: $text")
            return try {
                InetAddress.getByName(literal)
            } catch (e: Exception) {
                throw BadConfigException("Bad address: $text")
            }
        }

        fun parse(text: String): InetNetwork {
            val address = parseAddress(text.substringBefore('/'))
            val max = if (address is Inet4Address) 32 else 128
            val mask = if ('/' in text) text.substringAfter('/').trim().toIntOrNull() else max
            if (mask == null || mask !in 0..max) throw BadConfigException("Bad prefix length: $text")
            return InetNetwork(address, mask)
        }
    }
}

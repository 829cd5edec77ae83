/*
 * Parses awg-quick style text with Config.parse and checks the typed interface and peer values. It
 * also checks that malformed inputs are rejected with BadConfigException, and that FileConfigStore
 * writes a config and reads it back unchanged.
 */
package org.amnezia.awg.config

import org.amnezia.awg.configStore.FileConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val key = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA="
    /**
     * Keys appear in mixed case, privatekey and Address, and the failing duplicate MTU/mtu case
     * below shows that keys match regardless of case. DNS mixes an address with a domain name. H1
     * is 4294967295, the largest unsigned 32-bit value.
     */
    private val text = """
        [Interface]
        privatekey = $key
        Address = 10.8.1.2/32, fd00::2/128
        DNS = 10.8.1.1, corp.example
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = 15
        S2 = 25
        H1 = 4294967295
        H2 = 2
        H3 = 3
        H4 = 4

        # a comment line
        [Peer]
        PublicKey = $key
        AllowedIPs = 0.0.0.0/0
        Endpoint = t1.example:51820
        PersistentKeepalive = 25
    """.trimIndent()

    private fun parse(value: String) = Config.parse(value.byteInputStream())

    @Test
    fun acceptsTheWireGuardAndObfuscationKeys() {
        val config = parse(text)
        with(config.`interface`) {
            // IPv6 addresses print in full uncompressed form, so fd00::2 comes back as
            // fd00:0:0:0:0:0:0:2.
            assertEquals(listOf("10.8.1.2/32", "fd00:0:0:0:0:0:0:2/128"), addresses.map { it.toString() })
            // The DNS line is split: the numeric entry becomes a server and the name becomes a
            // search domain.
            assertEquals(listOf("10.8.1.1"), dnsServers.map { it.hostAddress })
            assertEquals(listOf("corp.example"), dnsSearchDomains)
            assertEquals(1280, mtu)
            // The values are compared as Long because H1, 4294967295, exceeds Int's maximum of
            // 2147483647.
            assertEquals(
                mapOf("Jc" to 4L, "Jmin" to 40L, "Jmax" to 70L, "S1" to 15L, "S2" to 25L,
                    "H1" to 4294967295L, "H2" to 2L, "H3" to 3L, "H4" to 4L),
                obfuscation
            )
        }
        val peer = config.peers.single()
        assertEquals("t1.example:51820", peer.endpoint)
        assertEquals(listOf("0.0.0.0/0"), peer.allowedIps.map { it.toString() })
        assertEquals(25, peer.persistentKeepalive)
    }

    @Test
    fun refusesMalformedText() {
        val valid = "[Interface]\nPrivateKey = $key\n"
        // Each text is a valid base with one defect. The cases without notes fail for an IPv4
        // octet of 300, for a prefix of 33, and for an Endpoint with no port.
        listOf(
            "PrivateKey = $key",                                   // outside a section
            "[Interface]\nPrivateKey $key",                        // no '='
            "[Interface]\nPrivateKey = c2hvcnQ=",                  // not 32 bytes
            valid + "Colour = blue",                               // unknown key
            valid + "MTU = 1280\nmtu = 1400",                      // key twice
            valid + "Jmin = 80\nJmax = 70",                        // Jmin above Jmax
            valid + "H1 = 4294967296",                             // beyond 32 bits
            valid + "Address = vpn.example/32",                    // not numeric
            valid + "Address = 10.0.0.300/32",
            valid + "Address = 10.0.0.1/33",
            valid + "[Interface]\nPrivateKey = $key",              // second [Interface]
            "[Interface]\nAddress = 10.0.0.1/32",                  // no PrivateKey
            valid + "[Peer]\nAllowedIPs = 0.0.0.0/0",              // peer without key
            valid + "[Peer]\nPublicKey = $key\nEndpoint = t1.example",
            "[Peer]\nPublicKey = $key",                            // no [Interface]
        ).forEach { bad -> assertThrows(bad, BadConfigException::class.java) { parse(bad) } }
    }

    @Test
    fun roundTripsThroughTheStore() {
        val store = FileConfigStore(RuntimeEnvironment.getApplication())
        val config = parse(text)
        store.create("t", config)
        val loaded = store.load("t")
        assertEquals(config.toAwgQuickString(), loaded.toAwgQuickString())
        assertEquals(config.`interface`.obfuscation, loaded.`interface`.obfuscation)
        assertTrue("t" in store.enumerate())
        // Creating a name that already exists throws IOException instead of overwriting the stored
        // config.
        assertThrows(java.io.IOException::class.java) { store.create("t", config) }
    }
}

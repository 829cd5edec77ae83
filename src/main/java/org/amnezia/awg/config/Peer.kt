/*
 * Models a [Peer] section the same way as Interface. parse fills a map through the KEYS parsers
 * and requires PublicKey, and the getters cast the stored values back.
 */
package org.amnezia.awg.config

/** A [Peer] section: its key, the routes it takes and where it is reached. */
class Peer internal constructor(internal val settings: Map<String, Any>) {
    /**
     * getValue cannot miss for a peer built by parse, which refuses one without PublicKey.
     */
    val publicKey: String get() = settings.getValue("PublicKey") as String

    val preSharedKey: String? get() = settings["PresharedKey"] as String?

    @Suppress("UNCHECKED_CAST")
    val allowedIps: List<InetNetwork> get() = settings["AllowedIPs"]?.let { (it as Joined).items as List<InetNetwork> }.orEmpty()

    /** "host:port", the host a name or a numeric address. */
    val endpoint: String? get() = settings["Endpoint"] as String?

    val persistentKeepalive: Int? get() = (settings["PersistentKeepalive"] as Long?)?.toInt()

    companion object {
        // The host is a bracketed IPv6 literal or a run of letters, digits, dots and dashes, so
        // "[fd00::1]:51820" matches but an unbracketed "fd00::1:51820" does not.
        private val ENDPOINT = Regex("^(\\[[0-9A-Fa-f:.]+]|[A-Za-z0-9.-]+):(\\d{1,5})$")

        private val KEYS: Map<String, (String) -> Any> = linkedMapOf(
            "PublicKey" to { v -> Config.key(v, "PublicKey") },
            "PresharedKey" to { v -> Config.key(v, "PresharedKey") },
            "AllowedIPs" to { v -> Joined(Config.list(v).map(InetNetwork::parse)) },
            "Endpoint" to { v ->
                val match = ENDPOINT.matchEntire(v) ?: throw BadConfigException("Endpoint must be host:port")
                // The port is handed to Config.number with 1 to 65535 and its result is dropped;
                // the Endpoint text itself is what gets stored.
                Config.number(match.groupValues[2], "Endpoint port", 1L..65535L)
                v
            },
            "PersistentKeepalive" to { v -> Config.number(v, "PersistentKeepalive", 0L..65535L) },
        )

        internal fun parse(lines: List<Pair<String, String>>): Peer {
            val settings = Config.settings(lines, KEYS, "Peer")
            if ("PublicKey" !in settings) throw BadConfigException("[Peer] has no PublicKey")
            return Peer(settings)
        }
    }
}

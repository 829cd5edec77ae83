/*
 * Models the [Interface] section as a map from key to parsed value. parse runs each line through
 * the KEYS table via Config.settings, then requires PrivateKey and checks that Jmin does not
 * exceed Jmax. The getters only cast what that table stored, so each parser's result type must
 * match its getter's cast: Long for the numbers, Joined for the lists, String for the key.
 */
package org.amnezia.awg.config

import java.net.InetAddress

/** The [Interface] section: own key, addresses, DNS, MTU and the AmneziaWG obfuscation values. */
class Interface internal constructor(internal val settings: Map<String, Any>) {
    /**
     * getValue cannot miss for a section built by parse, which refuses one without PrivateKey.
     */
    val privateKey: String get() = settings.getValue("PrivateKey") as String

    @Suppress("UNCHECKED_CAST")
    val addresses: List<InetNetwork> get() = settings["Address"]?.let { (it as Joined).items as List<InetNetwork> }.orEmpty()

    /** DNS entries that are addresses; the others are search domains. */
    val dnsServers: List<InetAddress>
        get() = dnsEntries.filterIsInstance<InetAddress>()

    val dnsSearchDomains: List<String>
        get() = dnsEntries.filterIsInstance<String>()

    /**
     * Holds strings and InetAddress values mixed, in config order; the two DNS getters split it by
     * type.
     */
    private val dnsEntries: List<Any> get() = (settings["DNS"] as Joined?)?.items.orEmpty()

    /**
     * The parsers store numbers as Long and this getter narrows them, so MTU 1420 reads back as
     * 1420.
     */
    val mtu: Int? get() = (settings["MTU"] as Long?)?.toInt()

    val listenPort: Int? get() = (settings["ListenPort"] as Long?)?.toInt()

    /** Jc, Jmin, Jmax, S1, S2, H1–H4 as given, for the tunnel engine. */
    val obfuscation: Map<String, Long> get() = settings.filterKeys { it in OBFUSCATION }.mapValues { it.value as Long }

    companion object {
        private val OBFUSCATION = listOf("Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4")

        private val KEYS: Map<String, (String) -> Any> = linkedMapOf<String, (String) -> Any>(
            "PrivateKey" to { v -> Config.key(v, "PrivateKey") },
            "Address" to { v -> Joined(Config.list(v).map(InetNetwork::parse)) },
            "DNS" to { v ->
                Joined(Config.list(v).map { entry ->
                    if (entry.first().isLetter() && ':' !in entry) entry else InetNetwork.parseAddress(entry)
                })
            },
            "MTU" to { v -> Config.number(v, "MTU", 576L..65535L) },
            "ListenPort" to { v -> Config.number(v, "ListenPort", 0L..65535L) },
            "Jc" to { v -> Config.number(v, "Jc", 0L..128L) },
            "Jmin" to { v -> Config.number(v, "Jmin", 0L..1280L) },
            "Jmax" to { v -> Config.number(v, "Jmax", 0L..1280L) },
            "S1" to { v -> Config.number(v, "S1", 0L..1132L) },
            "S2" to { v -> Config.number(v, "S2", 0L..1188L) },
        ).apply {
            (1..4).forEach { n -> put("H$n") { v -> Config.number(v, "H$n", 0L..0xFFFFFFFFL) } }
        }

        internal fun parse(lines: List<Pair<String, String>>): Interface {
            val settings = Config.settings(lines, KEYS, "Interface")
            if ("PrivateKey" !in settings) throw BadConfigException("[Interface] has no PrivateKey")
            // Jmin above Jmax is refused only when both are set: Jmin 50 with Jmax 40 fails, while
            // Jmin alone passes.
            val jmin = settings["Jmin"] as Long?
            val jmax = settings["Jmax"] as Long?
            if (jmin != null && jmax != null && jmin > jmax) throw BadConfigException("Jmin is greater than Jmax")
            return Interface(settings)
        }
    }
}

/** A comma-separated value, written back the way it was read. */
internal class Joined(val items: List<Any>) {
    override fun toString() = items.joinToString(", ") { if (it is InetAddress) it.hostAddress!! else it.toString() }
}

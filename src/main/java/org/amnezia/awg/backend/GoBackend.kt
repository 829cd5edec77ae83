/*
 * Runs at most one tunnel through an inner VpnService and TunnelEngine. setState resolves TOGGLE
 * and takes any running tunnel down. It then calls turnUp, which builds the tun from the Config's
 * addresses, DNS, search domains, peer allowed IPs and MTU, then hands the descriptor and the
 * awg-quick text to the engine. The service instance reaches the backend through a shared
 * CompletableFuture that its onCreate completes and its onDestroy replaces. Byte counts and
 * handshake time come from the engine's key=value dump for the kept handle.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.amnezia.awg.config.Config

/**
 * Brings one tunnel up at a time: its VpnService builds the interface from the Config and the
 * tunnel engine takes the descriptor.
 */
class GoBackend(private val context: Context) : Backend {
    /**
     * These fields change together: turnUp sets them only after the engine accepts, and turnDown
     * clears them; handle is -1 while nothing runs.
     */
    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null
    private var handle = -1
    private var statusCallback: StatusCallback? = null

    override fun getRunningTunnelNames(): Set<String> = setOfNotNull(currentTunnel?.name)

    /**
     * The match is by name, so a different Tunnel object with the same name counts as UP.
     */
    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (currentTunnel?.name == tunnel.name) Tunnel.State.UP else Tunnel.State.DOWN

    override fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        if (getState(tunnel) != Tunnel.State.UP) return stats
        val values = engineValues() ?: return stats
        // Only the first peer's key is recorded, with the rx_bytes and tx_bytes values from the
        // dump; a missing counter reads as 0.
        stats.add(currentConfig?.peers?.firstOrNull()?.publicKey.orEmpty(), values["rx_bytes"] ?: 0, values["tx_bytes"] ?: 0)
        return stats
    }

    override fun getVersion(): String = TunnelEngine.version()

    /**
     * Gives 0 when the tunnel is down or the dump lacks the key.
     */
    override fun getLastHandshake(tunnel: Tunnel): Long =
        if (getState(tunnel) == Tunnel.State.UP) engineValues()?.get("last_handshake_time_sec") ?: 0 else 0

    /**
     * Each line containing '=' becomes key to number: "rx_bytes=1024" gives 1024, and a
     * non-numeric value gives 0. associate keeps the last line for a repeated key.
     */
    private fun engineValues(): Map<String, Long>? = TunnelEngine.getConfig(handle)?.lines()
        ?.filter { '=' in it }
        ?.associate { it.substringBefore('=') to (it.substringAfter('=').toLongOrNull() ?: 0L) }

    override fun setStatusCallback(callback: StatusCallback?) {
        statusCallback = callback
    }

    /**
     * setState and stopAll lock the same monitor, so a bring-up and a teardown never interleave.
     */
    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        // TOGGLE flips the observed state: UP gives DOWN, and anything else gives UP.
        val target = if (state == Tunnel.State.TOGGLE) {
            if (original == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        // Returns early only if the state is already the target and config equals currentConfig.
        // An UP tunnel given a new config is brought down and then up again.
        if (target == original && config == currentConfig) return original
        if (target == Tunnel.State.UP) {
            // One tunnel at a time: the running one goes down first.
            currentTunnel?.let { running -> turnDown(running) }
            // A null config is allowed only when going down.
            turnUp(tunnel, config ?: throw IllegalArgumentException("No config for ${tunnel.name}"))
        } else {
            turnDown(tunnel)
        }
        return target
    }

    private fun turnUp(tunnel: Tunnel, config: Config) {
        // prepare returns a non-null Intent while VPN consent is missing.
        if (android.net.VpnService.prepare(context) != null) throw IllegalStateException("VPN permission not granted")
        // This may start the service and wait up to 2 s for its onCreate.
        val service = vpnService(context)
        val builder = service.Builder().setSession(tunnel.name)
        config.`interface`.addresses.forEach { builder.addAddress(it.address, it.mask) }
        config.`interface`.dnsServers.forEach { builder.addDnsServer(it) }
        config.`interface`.dnsSearchDomains.forEach { builder.addSearchDomain(it) }
        config.peers.flatMap { it.allowedIps }.forEach { builder.addRoute(it.address, it.mask) }
        // With no MTU in the config, 1280 is used.
        builder.setMtu(config.`interface`.mtu ?: DEFAULT_MTU)
        LegacyVpnNetworkMonitor.configureBuilder(context, builder)
        val tun = builder.establish() ?: throw IllegalStateException("VPN interface for ${tunnel.name} not established")
        handle = TunnelEngine.turnOn(tunnel.name, tun, config.toAwgQuickString())
        // A negative handle leaves currentTunnel and currentConfig as they were, and the exception
        // reaches setState's caller.
        if (handle < 0) throw IllegalStateException("Tunnel engine refused ${tunnel.name}")
        currentTunnel = tunnel
        currentConfig = config
        service.networkMonitor.start()
        Log.i(TAG, "Tunnel ${tunnel.name} is up")
        tunnel.onStateChange(Tunnel.State.UP)
        statusCallback?.onStatusChanged(true)
    }

    private fun turnDown(tunnel: Tunnel) {
        // The engine is turned off only if this is the running tunnel; the tunnel and the callback
        // hear DOWN either way.
        if (currentTunnel?.name == tunnel.name) {
            TunnelEngine.turnOff(handle)
            handle = -1
            currentTunnel = null
            currentConfig = null
            vpnServiceOrNull()?.networkMonitor?.stop()
            Log.i(TAG, "Tunnel ${tunnel.name} is down")
        }
        tunnel.onStateChange(Tunnel.State.DOWN)
        statusCallback?.onStatusChanged(false)
    }

    @Synchronized
    override fun stopAll() {
        currentTunnel?.let { turnDown(it) }
        // stopSelf reaches only a service instance that has already been created.
        vpnServiceOrNull()?.stopSelf()
    }

    /** The VPN service the tunnels run in; its onCreate hands itself to the backend. */
    class VpnService : android.net.VpnService() {
        /**
         * lazy, so the monitor is created on first use, which may be the stop call in onDestroy.
         */
        internal val networkMonitor by lazy { LegacyVpnNetworkMonitor(this) }

        override fun onCreate() {
            super.onCreate()
            // Completing the future releases a vpnService call that is waiting in get.
            service.complete(this)
        }

        override fun onDestroy() {
            networkMonitor.stop()
            // A fresh, incomplete future makes the next vpnService call start the service again
            // instead of returning this destroyed one.
            service = CompletableFuture()
            super.onDestroy()
        }
    }

    companion object {
        private const val TAG = "AmneziaWG/GoBackend"
        private const val DEFAULT_MTU = 1280
        /**
         * Shared by every GoBackend in the process.
         */
        private var service = CompletableFuture<VpnService>()

        private fun vpnServiceOrNull(): VpnService? = service.getNow(null)

        private fun vpnService(context: Context): VpnService {
            vpnServiceOrNull()?.let { return it }
            context.startService(Intent(context, VpnService::class.java))
            // get throws TimeoutException if onCreate has not run within 2 s.
            return service.get(SERVICE_START_TIMEOUT_S, TimeUnit.SECONDS)
        }

        private const val SERVICE_START_TIMEOUT_S = 2L
    }
}

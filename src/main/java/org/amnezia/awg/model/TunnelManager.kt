/*
 * Keeps an observable list of the stored tunnels and makes every reader wait for its first load:
 * getTunnels suspends on a deferred that only onCreate completes. After loading, attachBackend
 * installs the status callback and marks running tunnels UP. Creating, loading and saving configs
 * go through the config store on the IO dispatcher, and ObservableTunnel calls back into
 * loadConfig, saveConfig and backend.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore
import org.amnezia.awg.databinding.ObservableKeyedArrayList

/** The stored tunnels, keyed by name, and the way their configs are created and saved. */
class TunnelManager(private val configStore: FileConfigStore) {
    val tunnelMap = ObservableKeyedArrayList<String, ObservableTunnel>()
    /**
     * Completed by onCreate with the same list object as tunnelMap, so a getTunnels or create call
     * made before onCreate suspends until it runs.
     */
    private val loaded = CompletableDeferred<ObservableKeyedArrayList<String, ObservableTunnel>>()

    /** Set once the backend exists; statistics and states are read through it. */
    var backend: Backend? = null
        private set

    /** Loads the stored tunnels, all down until the backend reports otherwise. */
    fun onCreate() {
        // Sorting makes the list alphabetical whatever order enumerate returns; each tunnel starts
        // with a null config, which getConfigAsync loads on first use.
        configStore.enumerate().sorted().forEach { name ->
            tunnelMap.add(ObservableTunnel(this, name, null, Tunnel.State.DOWN))
        }
        loaded.complete(tunnelMap)
    }

    fun attachBackend(backend: Backend) {
        this.backend = backend
        backend.setStatusCallback(TunnelManagerStatusCallback(this))
        val running = backend.getRunningTunnelNames()
        // Only tunnels whose names are reported running change; the rest keep DOWN, and
        // onStateChange skips an unchanged state without notifying.
        tunnelMap.forEach { if (it.name in running) it.onStateChange(Tunnel.State.UP) }
    }

    suspend fun getTunnels(): ObservableKeyedArrayList<String, ObservableTunnel> = loaded.await()

    suspend fun create(name: String, config: Config): ObservableTunnel {
        // Awaiting the list makes create wait for onCreate too; an existing name throws
        // IllegalArgumentException before anything is written to the store.
        require(getTunnels()[name] == null) { "Tunnel $name already exists" }
        val saved = withContext(Dispatchers.IO) { configStore.create(name, config) }
        // The new tunnel holds the config the store returned, not the argument, and starts DOWN.
        return ObservableTunnel(this, name, saved, Tunnel.State.DOWN).also { tunnelMap.add(it) }
    }

    internal suspend fun loadConfig(tunnel: ObservableTunnel): Config =
        withContext(Dispatchers.IO) { configStore.load(tunnel.name) }

    internal suspend fun saveConfig(tunnel: ObservableTunnel, config: Config): Config =
        withContext(Dispatchers.IO) { configStore.save(tunnel.name, config) }
}

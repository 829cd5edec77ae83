package org.amnezia.awg.model

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.databinding.Keyed

/**
 * A tunnel as the screens see it. Every change notifies all its properties at once (field 0),
 * which is the change the bindings rebind on.
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    private var config: Config?,
    state: Tunnel.State
) : BaseObservable(), Keyed<String>, Tunnel {
    enum class ConnectionStatus { CONNECTING, CONNECTED }

    override val key: String get() = name

    val tunnelName: String get() = name

    @get:Bindable
    var state: Tunnel.State = state
        private set

    @get:Bindable
    var connectionStatus: ConnectionStatus? = null
        private set

    /** Read fresh from the backend; null until the backend exists. */
    val statistics: Statistics?
        get() = manager.backend?.getStatistics(this)

    override fun onStateChange(newState: Tunnel.State) {
        if (state == newState) return
        state = newState
        if (newState != Tunnel.State.UP) connectionStatus = null
        notifyChange()
    }

    fun onConnectionStatusChanged(status: ConnectionStatus) {
        connectionStatus = status
        notifyChange()
    }

    suspend fun getConfigAsync(): Config = config ?: manager.loadConfig(this).also { config = it }

    suspend fun setConfigAsync(config: Config): Config {
        this.config = manager.saveConfig(this, config)
        notifyChange()
        return config
    }
}

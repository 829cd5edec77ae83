package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

/** Brings tunnels up and down and reports on them. */
interface Backend {
    fun getRunningTunnelNames(): Set<String>

    fun getState(tunnel: Tunnel): Tunnel.State

    fun getStatistics(tunnel: Tunnel): Statistics

    fun getVersion(): String

    /** Returns the state the tunnel is in afterwards, and tells the tunnel of it. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State

    /** Epoch seconds of the last handshake; zero or less when there is none. */
    fun getLastHandshake(tunnel: Tunnel): Long

    fun setStatusCallback(callback: StatusCallback?)

    fun stopAll()
}

/*
 * Turns default-network callbacks into NetworkType changes: each capabilities update is classified
 * by typeOf, and update calls onChange only when the type differs from the last one seen. current
 * starts at NONE, so the first network reported gives a NONE-to-type change. The registered flag
 * makes repeated bind or unbind calls do nothing, so only one registration exists at a time.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

enum class NetworkType { NONE, WIFI, CELLULAR, ETHERNET, OTHER }

/**
 * Follows the default network and reports each change of its type, NONE when there is none.
 */
class NetworkState(
    private val context: Context,
    private val onChange: (old: NetworkType, new: NetworkType) -> Unit
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private var current = NetworkType.NONE
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            update(typeOf(capabilities))
        }

        override fun onLost(network: Network) {
            update(NetworkType.NONE)
        }
    }

    /**
     * The callbacks arrive on a ConnectivityManager thread; synchronizing keeps the read of old
     * and the write of current together.
     */
    @Synchronized
    private fun update(type: NetworkType) {
        val old = current
        // Repeated capability updates for the same type, such as signal changes on Wi-Fi, produce
        // no onChange.
        if (old == type) return
        current = type
        onChange(old, type)
    }

    /**
     * Order decides for a network with several transports: one with both Wi-Fi and cellular counts
     * as WIFI.
     */
    private fun typeOf(capabilities: NetworkCapabilities) = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }

    fun bindNetworkListener() {
        if (registered) return
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun unbindNetworkListener() {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(callback)
        registered = false
    }
}

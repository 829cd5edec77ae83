/*
 * Holds a mutable, parcelable editing model of a Config: an InterfaceProxy plus an observable list
 * of PeerProxy objects. Every peer is bound to this proxy once it is in the list, whether it came
 * from a Config, from a Parcel, or from addPeer. resolve() turns the proxies back into a Config
 * and throws BadConfigException on invalid data. Writing and reading a parcel must use the same
 * order: interface first, then peers, with the list format chosen by SDK level on both sides.
 */
package org.amnezia.awg.viewmodel

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config

class ConfigProxy : Parcelable {
    val peers: ObservableList<PeerProxy> = ObservableArrayList()
    val `interface`: InterfaceProxy

    constructor() {
        `interface` = InterfaceProxy()
    }

    constructor(config: Config) {
        `interface` = InterfaceProxy(config.`interface`)
        for (peer in config.peers) {
            val proxy = PeerProxy(peer)
            peers.add(proxy)
            proxy.bind(this)
        }
    }

    /**
     * Reads in the order writeToParcel wrote. A missing interface falls back to an empty
     * InterfaceProxy.
     */
    private constructor(parcel: Parcel) {
        `interface` = ParcelCompat.readParcelable(parcel, InterfaceProxy::class.java.classLoader, InterfaceProxy::class.java)
            ?: InterfaceProxy()
        // Each branch fills the existing peers list and matches the list call writeToParcel uses
        // at the same API level, so the bytes line up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ParcelCompat.readParcelableList(
                parcel,
                peers as MutableList<PeerProxy?>,
                PeerProxy::class.java.classLoader,
                PeerProxy::class.java
            )!!
        } else {
            @Suppress("DEPRECATION")
            parcel.readTypedList(peers, PeerProxy.CREATOR)
        }
        // Gives peers read from the parcel the same binding that peers added by the other
        // constructors get.
        peers.forEach { it.bind(this) }
    }

    fun addPeer(): PeerProxy {
        val peer = PeerProxy()
        peers.add(peer)
        peer.bind(this)
        return peer
    }

    @Throws(BadConfigException::class)
    fun resolve(): Config {
        // Peers are resolved before the interface, so a bad peer throws before the interface is
        // checked.
        val resolvedPeers = peers.map { it.resolve() }
        val builder = Config.Builder()
        return builder.setInterface(`interface`.resolve())
            .addPeers(resolvedPeers)
            .build()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(`interface`, flags)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeParcelableList(peers, flags)
        } else {
            dest.writeTypedList(peers)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfigProxy> {
            override fun createFromParcel(parcel: Parcel): ConfigProxy {
                return ConfigProxy(parcel)
            }

            override fun newArray(size: Int) = arrayOfNulls<ConfigProxy?>(size)
        }
    }
}

package org.amnezia.awg.backend

/** Told whether the backend's connection is up, for the tunnel that runs on it. */
fun interface StatusCallback {
    fun onStatusChanged(connected: Boolean)
}

/*
 * Holds one slot's type, number, country code and optional endpoint host.
 */
package org.amnezia.awg.worker

data class RemoteKeySlot(
    val type: String,
    val slot: Int,
    val countryCode: String,
    val endpointHost: String?
)

/*
 * Holds one country code and its slot numbers; count is the number of slots.
 */
package org.amnezia.awg.worker

data class RemoteKeyCountryGroup(
    val countryCode: String,
    val slots: List<Int>
) {
    val count: Int get() = slots.size
}

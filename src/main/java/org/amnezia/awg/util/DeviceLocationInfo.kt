/*
 * Holds an optional device location fix, plus a required status string.
 */
package org.amnezia.awg.util

data class DeviceLocationInfo(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val provider: String? = null,
    val capturedAtUtc: String? = null,
    val status: String
)

/*
 * Holds IP, country code and location details; locationSource defaults to "unavailable", all other
 * fields to null.
 */
package org.amnezia.awg.util

data class DirectNetworkInfo(
    val ip: String? = null,
    val countryCode: String? = null,
    val locationSource: String = "unavailable",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Float? = null,
    val locationProvider: String? = null,
    val locationCapturedAtUtc: String? = null
)

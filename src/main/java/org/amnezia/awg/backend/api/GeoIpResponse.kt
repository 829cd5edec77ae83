/*
 * Gson maps the JSON key country onto countryCode, and all three fields are nullable.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class GeoIpResponse(
    @SerializedName("country") val countryCode: String?,
    val success: Boolean? = null,
    val ip: String? = null
)

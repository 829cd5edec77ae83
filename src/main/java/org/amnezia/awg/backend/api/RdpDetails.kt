/*
 * Holds one RDP service's connection data, mapped from snake_case JSON keys through Gson
 * annotations.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and user_service_id are non-nullable; only config_content has a null default.
 */
data class RdpDetails(
    @SerializedName("id") val id: String,
    @SerializedName("user_service_id") val user_service_id: String,
    @SerializedName("ip") val ip: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("config_content") val config_content: String? = null
)

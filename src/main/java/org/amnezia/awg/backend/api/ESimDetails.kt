/*
 * Describes one eSIM linked to a user service, with optional activation data.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and user_service_id are non-null; config_content alone has a constructor default of
 * null.
 */
data class ESimDetails(
    @SerializedName("id")
    val id: String,

    @SerializedName("user_service_id")
    val user_service_id: String,

    @SerializedName("activation_key")
    val activation_key: String?,

    @SerializedName("qr_code")
    val qr_code: String?,

    @SerializedName("type")
    val type: String?,
    @SerializedName("config_content")
    val config_content: String? = null
)

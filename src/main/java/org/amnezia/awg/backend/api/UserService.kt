/*
 * Models a user's service record read from JSON, with Gson names pinned by SerializedName, and
 * adds camelCase getters that read through to the nested eSIM or RDP details.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class UserService(
    @SerializedName("id") val id: String,
    @SerializedName("user_id") val user_id: String,
    @SerializedName("service_type") val service_type: String,
    @SerializedName("expires_at") val expires_at: String?,
    @SerializedName("start_at") val start_at: String?,
    @SerializedName("created_at") val created_at: String?,
    @SerializedName("esim") val esim: ESimDetails?,
    @SerializedName("rdp") val rdp: RdpDetails?
) {
    /**
     * These aliases store nothing of their own, so they always match the constructor fields.
     */
    val ID: String get() = id
    val serviceType: String get() = service_type
    val expiresAt: String? get() = expires_at
    val startAt: String? get() = start_at
    val createdAt: String? get() = created_at
    
    // eSIM методы
    val qrCode: String? get() = esim?.qr_code
    /**
     * Falls back to the RDP type when the eSIM is absent or its type is null; for example,
     * esim=null with rdp.type="x" gives "x".
     */
    val planName: String? get() = esim?.type ?: rdp?.type
    
    // RDP методы
    val login: String? get() = rdp?.username
    val password: String? get() = rdp?.password
    val serverAddress: String? get() = rdp?.ip
    
    /**
     * A non-null eSIM config always wins; otherwise the RDP config is used, or null if neither has
     * one.
     */
    val configContent: String? get() = esim?.config_content ?: rdp?.config_content
    
    // Всегда null
    val country: String? get() = null
}

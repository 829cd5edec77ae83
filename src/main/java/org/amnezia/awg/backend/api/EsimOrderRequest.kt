package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

// Запрос на заказ eSIM
data class EsimOrderRequest(
    val planId: String,
    val deliveryMethod: String,
    val contactDetails: String,
    @SerializedName("subscriber_first_name") val firstName: String? = null,
    @SerializedName("subscriber_last_name") val lastName: String? = null,
    @SerializedName("subscriber_country") val countries: String? = null
)

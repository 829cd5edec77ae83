/*
 * Holds one tariff record whose text fields map a language code to text, and resolves them for a
 * requested language; Gson names come from the SerializedName annotations.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class TariffDto(
    val id: String,
    val code: String,
    @SerializedName("service_type") val service_type: String?,
    @SerializedName("category_id") val category_id: String?,
    val category: Map<String, String>?,
    val title: Map<String, String>?,
    val description: Map<String, String>?,
    val price: Double,
    val currency: String?,
    @SerializedName("duration_days") val duration_days: Int,
    val period: Map<String, String>?,
    val features: Map<String, List<String>>?,
    val active: Boolean?,
    @SerializedName("sort_order") val sort_order: Int?
) {
    /**
     * Each lookup falls back in a fixed order: the requested language, then "en", then the map's
     * first value in iteration order, then "" (or an empty list); for example "de" missing but
     * "en" present returns the "en" text.
     */
    fun getLocalizedTitle(lang: String): String = title?.get(lang) ?: title?.get("en") ?: title?.values?.firstOrNull() ?: ""
    fun getLocalizedDescription(lang: String): String = description?.get(lang) ?: description?.get("en") ?: description?.values?.firstOrNull() ?: ""
    fun getLocalizedCategory(lang: String): String = category?.get(lang) ?: category?.get("en") ?: category?.values?.firstOrNull() ?: ""
    fun getLocalizedPeriod(lang: String): String = period?.get(lang) ?: period?.get("en") ?: period?.values?.firstOrNull() ?: ""
    fun getLocalizedFeatures(lang: String): List<String> = features?.get(lang) ?: features?.get("en") ?: features?.values?.firstOrNull() ?: emptyList()
    
    /**
     * A blank code falls back to the trimmed id, so code " " with id " 42 " gives "42".
     */
    fun purchaseKey(): String = code.trim().ifEmpty { id.trim() }
}

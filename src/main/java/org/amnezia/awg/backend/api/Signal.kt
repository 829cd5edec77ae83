/*
 * Describes one alert with optional text, a time window and targeting lists; only id and type have
 * no default.
 */
package org.amnezia.awg.backend.api

data class Signal(
    val id: String,
    val type: String,
    val title: String? = null,
    val message: String? = null,
    val severity: String? = null,
    val forced_read: Boolean = false,
    val starts_at: String? = null,
    val expires_at: String? = null,
    val active: Boolean = true,
    val acknowledged: Boolean = false,
    val action_url: String? = null,
    val target_countries: List<String> = emptyList(),
    val target_languages: List<String> = emptyList(),
    val target_tiers: List<String> = emptyList()
)

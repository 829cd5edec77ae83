/*
 * Bundles alerts with risk levels and backup domains left as raw Gson JSON.
 */
package org.amnezia.awg.backend.api

import com.google.gson.JsonElement

data class SignalsResponse(
    val alerts: List<Signal> = emptyList(),
    val risk_levels: JsonElement? = null,
    val backup_domains: JsonElement? = null
)

/*
 * Maps a tariff to the eSIM plan name "economy" or "data", else null.
 */
package org.amnezia.awg.util

import java.util.Locale
import org.amnezia.awg.backend.api.TariffDto

object EsimOrderPlan {
    fun fromTariff(tariff: TariffDto): String? {
        // Normalizes both fields so "ESIM_A " or "esim-a" match alike.
        val normalized = listOf(tariff.id, tariff.code)
            .map { it.trim().lowercase(Locale.US).replace('_', '-') }
        // Checked first, so economy wins if the two fields disagree.
        if (normalized.any { it in setOf("esim-a", "esim-starter", "economy") }) return "economy"
        if (normalized.any { it in setOf("esim-b", "esim-unlimited", "data") }) return "data"
        return null
    }
}

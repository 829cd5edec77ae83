/*
 * Loads tariffs whose service_type is "esim" and renders them into the radio group. A failed
 * request or an empty result falls back to the local tariff list.
 */
package org.amnezia.awg.fragment

import android.widget.RadioGroup
import java.util.concurrent.CancellationException
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient

internal suspend fun EsimDialogFragment.loadEsimTariffsFlow(token: String, rgTariffs: RadioGroup) {
    val allTariffs: List<TariffDto> = try {
        // An empty token sends no authorization header at all.
        val bearerToken = if (token.isNotEmpty()) "Bearer $token" else null
        XTeleportClient.api.getTariffs(bearerToken)
            .filter { it.service_type == "esim" }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }

    val esimTariffs = allTariffs.ifEmpty {
        getFallbackEsimTariffs()
    }
    renderEsimTariffs(esimTariffs, rgTariffs)
}

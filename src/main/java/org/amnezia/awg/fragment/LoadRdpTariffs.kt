/*
 * Fetches tariffs and keeps those with service_type "rdp" in lower case, then renders them into
 * rgPlans. It falls back to fallbackRdpTariffs when the request fails or no tariff matches.
 */
package org.amnezia.awg.fragment

import android.widget.RadioGroup
import java.util.concurrent.CancellationException
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient

internal suspend fun RemoteBrowserDialogFragment.loadRdpTariffs(token: String, rgPlans: RadioGroup) {
    val dynamicTariffs = try {
        // An empty token sends null instead of "Bearer ".
        XTeleportClient.api.getTariffs(token.takeIf { it.isNotEmpty() }?.let { "Bearer $it" })
            .filter { it.service_type == "rdp" }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList<TariffDto>()
    }
    val tariffs = dynamicTariffs.ifEmpty { fallbackRdpTariffs }
    renderRdpTariffs(tariffs, rgPlans)
}

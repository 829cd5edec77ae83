/*
 * Refreshes tariffs and renders them. If the refresh fails for any reason other than cancellation,
 * it renders the caller's cached list or, when that is null, the built-in fallback tariffs.
 */
package org.amnezia.awg.fragment

import android.util.Log
import android.view.View
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.util.XTeleportTariffCache
import java.util.concurrent.CancellationException

internal suspend fun BillingDialogFragment.loadTariffsAndRender(
    token: String,
    cachedTariffs: List<TariffDto>?,
    view: View
) {
    val tariffs = try {
        // An empty token sends null rather than a bare "Bearer " header, while "abc" becomes
        // "Bearer abc".
        XTeleportTariffCache.refresh(token.takeIf { it.isNotEmpty() }?.let { "Bearer $it" })
    } catch (t: CancellationException) {
        Log.i("BillingDialog", "Tariff load cancelled: ${t.message ?: "no reason"}")
        throw t
    } catch (e: Exception) {
        Log.e("BillingDialog", "Failed to fetch tariffs, using local fallback", e)
        cachedTariffs ?: getFallbackTariffs()
    }
    renderTariffs(tariffs, view, token)
}

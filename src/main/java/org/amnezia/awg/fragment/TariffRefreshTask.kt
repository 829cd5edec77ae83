package org.amnezia.awg.fragment

import android.util.Log
import java.util.concurrent.CancellationException
import org.amnezia.awg.util.XTeleportTariffCache

internal class TariffRefreshTask {
    // Cancellation is logged and passed on; other failures are only logged.
    suspend fun execute() = try {
        XTeleportTariffCache.refresh(null)
    } catch (e: CancellationException) {
        // A null cancellation message is logged as "no reason".
        Log.i("TunnelList", "Post-login tariffs cancelled: ${e.message ?: "no reason"}")
        throw e
    } catch (e: Exception) {
        Log.w("TunnelList", "Post-login tariffs failed", e)
    }
}

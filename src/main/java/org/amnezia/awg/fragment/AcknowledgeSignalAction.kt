/*
 * Sends the acknowledgement for signal id to the server on the IO dispatcher, using the token as a
 * bearer credential. On success it records the acknowledgement in SignalStore as both made and
 * synced, redraws the fragment's mode UI and calls onSuccess. On failure it logs, shows a network
 * error toast and calls onFailure.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.SignalStore

internal class AcknowledgeSignalAction(
    private val token: String,
    private val id: String,
    private val appContext: Context,
    private val fragment: TunnelListFragment,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
) {
    suspend fun execute() {
        // runCatching also catches coroutine cancellation, so the failure branch must rethrow it
        // for cancellation to reach the caller.
        runCatching { withContext(Dispatchers.IO) { XTeleportClient.api.acknowledgeSignal("Bearer $token", id) } }
            .onSuccess {
                // The store is written before updateModeUI and the callback run.
                SignalStore.acknowledgeLocally(appContext, id)
                SignalStore.markAcknowledgementSynced(appContext, id)
                fragment.updateModeUI()
                onSuccess()
            }
            .onFailure {
                // A cancelled request (the screen has gone) shows nothing.
                if (it is CancellationException) throw it
                Log.w("TunnelListFragment", "Failed to acknowledge signal $id", it)
                Toast.makeText(fragment.requireContext(), R.string.auth_error_network, Toast.LENGTH_SHORT).show()
                onFailure()
            }
    }
}

/*
 * Renews one RDP service through the API. On success it shows a short toast, asks a
 * TunnelListFragment parent to refresh its profile, and reloads the active RDP list with the same
 * token. Exceptions other than cancellation become a long error toast carrying the message.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

/**
 * Executes RDP server renewal and refreshes the parent fragment's profile.
 */
internal suspend fun RemoteBrowserDialogFragment.renewRdpService(
    token: String,
    rdp: UserService,
    context: Context
) {
    try {
        val response = XTeleportClient.api.renewService(
            "Bearer $token", rdp.ID
        )
        // A response whose success flag is false falls through silently, with no toast, refresh or
        // reload.
        if (response.success) {
            Toast.makeText(
                context,
                R.string.rdp_renew_success,
                Toast.LENGTH_SHORT
            ).show()

            // Refresh the profile in TunnelListFragment
            (parentFragment as? TunnelListFragment)?.refreshProfile()

            // Reload the active RDP servers list
            loadActiveRdps(token, view!!)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported to the user as an error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            getString(R.string.rdp_error_failed, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

/*
 * Sends a password change request for one RDP service using the bearer token, then reports the
 * result as a long toast. A failure shows the exception message, or an empty one if it has none.
 * Coroutine cancellation is rethrown instead.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.RdpPasswordChangeRequest
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

/**
 * Executes RDP password change request.
 */
internal suspend fun RemoteBrowserDialogFragment.changeRdpPassword(
    token: String,
    rdp: UserService,
    context: Context
) {
    try {
        XTeleportClient.api.requestRdpPasswordChange(
            "Bearer $token",
            RdpPasswordChangeRequest(rdp.ID)
        )
        Toast.makeText(
            context,
            R.string.rdp_pwd_change_success,
            Toast.LENGTH_LONG
        ).show()
    } catch (e: CancellationException) {
        // Rethrown before the generic Exception catch, so cancelling the calling scope stops the
        // coroutine instead of showing an error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            getString(R.string.rdp_error_failed, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

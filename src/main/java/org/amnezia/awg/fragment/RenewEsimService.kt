/*
 * Asks the server to renew one eSIM service with the bearer token; on success it shows a toast,
 * refreshes the parent's profile when that parent is a TunnelListFragment, and reloads the eSIM
 * list, while thrown errors show a toast with the exception message.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

suspend fun EsimDialogFragment.renewEsimService(token: String, esim: UserService, context: Context) {
    try {
        val response = XTeleportClient.api.renewService("Bearer $token", esim.ID)
        // When success is false nothing is shown or refreshed; only thrown exceptions reach the
        // failure toast.
        if (response.success) {
            Toast.makeText(context, getString(R.string.esim_toast_renew_success), Toast.LENGTH_SHORT).show()
            val billingFragment = parentFragment as? TunnelListFragment
            billingFragment?.refreshProfile()
            loadActiveEsims(token, view!!) // Refresh the eSIM list
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, getString(R.string.esim_toast_renew_failed, e.message), Toast.LENGTH_LONG).show()
    }
}

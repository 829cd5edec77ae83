/*
 * Extension that submits an RDP order and reports the result. After the call it asks a parent
 * TunnelListFragment to refresh its profile, then either opens ruble payment or shows a status
 * dialog whose close button reloads the active RDP list.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.XTeleportClient

// Places the RDP order; the order button is re-enabled however the request ends.
internal suspend fun RemoteBrowserDialogFragment.runRdpOrder(
    token: String,
    request: RdpOrderRequest,
    openRublePayment: Boolean,
    price: Double,
    btnOrder: View,
    root: View,
) {
    try {
        // A failure here skips the profile refresh and dialog and goes to the generic catch.
        val response = XTeleportClient.api.orderRdp("Bearer $token", request)
        (parentFragment as? TunnelListFragment)?.refreshProfile()
        // Ignores case, so "PAID" skips payment, while null or "pending" opens
        // openRussianPayment(price) and returns before any dialog.
        if (openRublePayment && !"paid".equals(response.paymentStatus, ignoreCase = true)) {
        openRussianPayment(price)
        return
    }
    val resultMsg = when {
        // These comparisons are case-sensitive, unlike the payment check above.
        response.status == "pending" -> {
            if (response.paymentStatus == "paid") getString(R.string.rdp_order_msg_paid)
            else getString(R.string.rdp_order_msg_unpaid)
        }
        else -> getString(R.string.rdp_order_success)
    }
    AlertDialog.Builder(requireContext())
        .setTitle(getString(R.string.rdp_order_status_title))
        .setMessage(resultMsg)
        .setPositiveButton(getString(R.string.btn_close)) { _, _ -> loadActiveRdps(token, root) }
        .show().window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as an order error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, getString(R.string.rdp_error_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
    } finally {
        btnOrder.isEnabled = true
    }
}

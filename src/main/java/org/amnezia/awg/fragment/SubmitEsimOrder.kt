/*
 * Places an eSIM order and asks the parent fragment to refresh the profile. It then either opens
 * ruble payment, when that was requested and the order is not yet paid, or shows a status dialog.
 * The dialog's OK button reloads the active eSIM list.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.XTeleportClient

suspend fun EsimDialogFragment.submitEsimOrder(
    token: String,
    request: EsimOrderRequest,
    openRublePayment: Boolean,
    price: Double,
    root: View
) {
    try {
        val response = XTeleportClient.api.orderEsim("Bearer $token", request)

        val billingFragment = parentFragment as? TunnelListFragment
        // The refresh runs whichever branch follows, as soon as the order call returns. It is
        // skipped when the parent is not a TunnelListFragment.
        billingFragment?.refreshProfile()

        // paymentStatus is compared ignoring case here, but the check below compares it exactly.
        // So "PAID" skips payment here yet counts as unpaid in the status message.
        if (openRublePayment && !response.paymentStatus.equals("paid", ignoreCase = true)) {
            openRussianPayment(price)
        } else {
            // Only status "pending" gets a processing message, split by payment state; any other
            // status, including unexpected ones, is reported as success.
            val statusMessage = if (response.status == "pending") {
                if (response.paymentStatus == "paid") {
                    getString(R.string.esim_order_processing_paid)
                } else {
                    getString(R.string.esim_order_processing_unpaid)
                }
            } else {
                getString(R.string.esim_order_success)
            }

            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.esim_order_status_title))
                .setMessage(statusMessage)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    loadActiveEsims(token, root)
                }
                .show()
                .window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown to the user as an order failure.
        throw e
    } catch (e: Exception) {
        // A failed order shows only a toast; no dialog appears and the list is not reloaded.
        Toast.makeText(context, getString(R.string.esim_order_failed, e.message), Toast.LENGTH_LONG).show()
    }
}

/*
 * Fetches the profile for the token, compares its balance with the order price and shows a
 * purchase confirmation dialog whose confirm action hands the order to submitRdpOrder. A balance
 * at or above the price gets the balance order dialog and passes false as the last submitRdpOrder
 * argument. A short balance gets the ruble payment dialog and passes true only when
 * isRussianLocale holds; otherwise it gets the balance dialog again. Coroutine cancellation is
 * rethrown, and any other failure shows a long toast.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.view.View
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.showPurchaseConfirmationDialog

internal suspend fun RemoteBrowserDialogFragment.confirmRdpPayment(
    token: String,
    price: Double,
    context: Context,
    request: RdpOrderRequest,
    root: View,
    btnOrder: View
) {
    try {
        val user = XTeleportClient.api.getProfile("Bearer $token")
        // A missing balance counts as 0.0, so any positive price takes one of the short-balance
        // branches.
        val balance = user.balance ?: 0.0
        // Locale.US keeps the dot as the decimal separator on every device, so a price of 4.5 is
        // shown as "4.50".
        val priceLabel = String.format(Locale.US, "%.2f", price)
        val balanceLabel = String.format(Locale.US, "%.2f", balance)

        // Equal values pass this check, so a balance of 5.00 against a price of 5.00 gets the
        // normal confirmation.
        if (balance >= price) {
            showPurchaseConfirmationDialog(
                context,
                getString(R.string.balance_order_confirm_title),
                getString(R.string.balance_order_confirm_msg, priceLabel),
                getString(R.string.balance_order_confirm_action, priceLabel),
                getString(R.string.btn_cancel),
                onConfirmed = { submitRdpOrder(token, request, price, root, btnOrder, false) }
            )
        } else if (isRussianLocale()) {
            showPurchaseConfirmationDialog(
                context,
                getString(R.string.rdp_insufficient_balance_title),
                getString(R.string.service_ruble_payment_msg, balanceLabel, priceLabel),
                getString(R.string.service_ruble_payment_action),
                getString(R.string.btn_cancel),
                onConfirmed = { submitRdpOrder(token, request, price, root, btnOrder, true) }
            )
        } else {
            // This branch uses the same text and the same submitRdpOrder call as the
            // sufficient-balance branch.
            showPurchaseConfirmationDialog(
                context,
                getString(R.string.balance_order_confirm_title),
                getString(R.string.balance_order_confirm_msg, priceLabel),
                getString(R.string.balance_order_confirm_action, priceLabel),
                getString(R.string.btn_cancel),
                onConfirmed = { submitRdpOrder(token, request, price, root, btnOrder, false) }
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine does not show an error toast. This
        // catch must stay above the Exception catch because CancellationException is itself an
        // Exception.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, getString(R.string.rdp_error_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
    }
}

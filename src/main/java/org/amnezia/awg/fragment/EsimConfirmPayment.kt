/*
 * Reads the account balance and shows a purchase confirmation whose accept action places the eSIM
 * order. The dialog text depends on whether the balance covers the price and whether the locale is
 * Russian. Cancellation is rethrown, and any other failure while loading the profile becomes a
 * long toast.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.view.View
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.showPurchaseConfirmationDialog

internal suspend fun EsimDialogFragment.confirmEsimPaymentFlow(
    token: String,
    price: Double,
    context: Context,
    request: EsimOrderRequest,
    root: View,
) {
    try {
        val profile = XTeleportClient.api.getProfile("Bearer $token")
        // A missing balance counts as zero, so that profile falls into one of the
        // insufficient-balance branches.
        val balance = profile.balance ?: 0.0
        // Locale.US always uses a dot as the decimal separator, so a price of 10.0 is shown as
        // "10.00".
        val priceText = String.format(Locale.US, "%.2f", price)
        val balanceText = String.format(Locale.US, "%.2f", balance)

        // The comparison is inclusive, so a balance of 10.00 against a price of 10.00 is treated
        // as enough.
        if (balance >= price) {
            showPurchaseConfirmationDialog(
                context = context,
                title = getString(R.string.balance_order_confirm_title),
                message = getString(R.string.balance_order_confirm_msg, priceText),
                positiveText = getString(R.string.balance_order_confirm_action, priceText),
                negativeText = getString(R.string.btn_cancel),
            ) {
                submitEsimOrder(token, request, price, root, false)
            }
        } else if (isRussianLocale()) {
            showPurchaseConfirmationDialog(
                context = context,
                title = getString(R.string.esim_dialog_insufficient_balance_title),
                message = getString(R.string.service_ruble_payment_msg, balanceText, priceText),
                positiveText = getString(R.string.service_ruble_payment_action),
                negativeText = getString(R.string.btn_cancel),
            ) {
                // This branch alone passes true as the last argument of submitEsimOrder.
                submitEsimOrder(token, request, price, root, true)
            }
        } else {
            showPurchaseConfirmationDialog(
                context = context,
                title = getString(R.string.balance_order_confirm_title),
                message = getString(R.string.balance_order_confirm_msg, priceText),
                positiveText = getString(R.string.balance_order_confirm_action, priceText),
                negativeText = getString(R.string.btn_cancel),
            ) {
                submitEsimOrder(token, request, price, root, false)
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a profile error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            getString(R.string.esim_toast_profile_failed, e.message),
            Toast.LENGTH_LONG,
        ).show()
    }
}

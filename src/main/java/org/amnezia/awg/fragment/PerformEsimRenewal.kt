/*
 * Checks the user's balance against an eSIM renewal price and branches on the result. When the
 * balance is short, a dialog offers a top-up. That top-up goes through the ruble payment flow, or
 * else closes this dialog and asks the parent list fragment to show billing. When the balance is
 * enough, a confirmation dialog starts the renewal in a new coroutine. The profile fetch comes
 * first, and its failure only produces a toast.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.showPurchaseConfirmationDialog
import java.util.Locale

suspend fun EsimDialogFragment.performEsimRenewal(
    token: String,
    price: Double,
    context: Context,
    esim: UserService
) {
    try {
        val user = XTeleportClient.api.getProfile("Bearer $token")
        // A missing balance counts as zero, so any positive price leads to the top-up prompt.
        val balance = user.balance ?: 0.0
        // The test is strictly less-than: balance 3.5 with price 5.0 takes this branch, while
        // balance 5.0 with price 5.0 goes to confirmation.
        if (balance < price) {
            // Insufficient balance - show top up prompt
            val message = getString(R.string.esim_dialog_insufficient_balance_msg, String.format(Locale.US, "%.2f", balance), String.format(Locale.US, "%.2f", price))
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.esim_dialog_insufficient_balance_title))
                .setMessage(message)
                .setPositiveButton(
                    if (isRussianLocale()) {
                        // The button label and its click action are chosen by the same locale
                        // check, so the ruble label pairs with the ruble payment.
                        getString(R.string.service_ruble_payment_action)
                    } else {
                        getString(R.string.esim_dialog_btn_top_up)
                    }
                ) { _, _ ->
                    if (isRussianLocale()) {
                        openRussianPayment(price)
                    } else {
                        // This dialog is dismissed first; if the parent is not a
                        // TunnelListFragment, the cast yields null and no billing dialog appears.
                        dismiss() // Close the EsimDialogFragment
                        val billingFragment = parentFragment as? TunnelListFragment
                        billingFragment?.showBillingDialog()
                    }
                }
                .setNegativeButton(getString(R.string.esim_dialog_btn_cancel), null)
                .show()
                .window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
        } else {
            // Sufficient balance - show confirmation dialog
            val title = getString(R.string.esim_dialog_renew_title)
            // Locale.US keeps a decimal point regardless of device settings, so a price of 5 shows
            // as "5.00".
            val message = getString(R.string.esim_dialog_renew_msg, String.format(Locale.US, "%.2f", price))
            showPurchaseConfirmationDialog(
                context,
                title,
                message,
                getString(R.string.esim_btn_renew),
                getString(R.string.esim_dialog_btn_cancel)
            ) {
                // Perform actual renewal
                lifecycleScope.launch {
                    // The confirm callback is not suspending, so renewal runs in a new coroutine
                    // on the fragment's lifecycle scope. That coroutine is cancelled when the
                    // lifecycle is destroyed.
                    renewEsimService(token, esim, context)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only failures of the profile request or the dialog setup land here. Errors inside
        // renewEsimService happen in a separate coroutine and are not caught by this block.
        Toast.makeText(context, getString(R.string.esim_toast_profile_failed, e.message), Toast.LENGTH_LONG).show()
    }
}

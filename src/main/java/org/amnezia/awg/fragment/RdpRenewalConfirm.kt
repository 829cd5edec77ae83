/*
 * Checks the user's balance against the renewal price before renewing an RDP service. When funds
 * are short, a dialog offers the ruble payment flow or, in other locales, the parent's billing
 * dialog. Otherwise a purchase confirmation appears, and confirming it launches renewRdpService. A
 * failure while fetching the profile becomes an error toast.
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

/**
 * Shows confirmation dialog for RDP renewal.
 */
internal suspend fun RemoteBrowserDialogFragment.confirmRdpRenewal(
    token: String,
    price: Double,
    context: Context,
    rdp: UserService
) {
    try {
        val user = XTeleportClient.api.getProfile("Bearer $token")
        // A missing balance counts as zero, so such a profile always sees the insufficient-balance
        // dialog for any positive price; a price of 0.0 passes through to confirmation.
        val balance = user.balance ?: 0.0

        if (balance < price) {
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.rdp_insufficient_balance_title))
                .setMessage(getString(
                    R.string.rdp_insufficient_balance_msg,
                    String.format(java.util.Locale.US, "%.2f", balance),
                    String.format(java.util.Locale.US, "%.2f", price)
                ))
                .setPositiveButton(
                    if (isRussianLocale()) getString(R.string.service_ruble_payment_action) else getString(R.string.rdp_btn_top_up)
                ) { _, _ ->
                    if (isRussianLocale()) openRussianPayment(price) else {
                        // The safe cast below skips opening the billing dialog when the parent is
                        // not a TunnelListFragment.
                        dismiss()
                        (parentFragment as? TunnelListFragment)?.showBillingDialog()
                    }
                }
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show()
                .window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
            // Stops here so the renewal confirmation is never shown while funds are short.
            return
        }

        org.amnezia.awg.util.showPurchaseConfirmationDialog(
            context,
            getString(R.string.rdp_renew_confirm_title),
            getString(R.string.rdp_renew_confirm_msg, String.format(java.util.Locale.US, "%.2f", price)),
            getString(R.string.rdp_btn_renew),
            getString(R.string.btn_cancel)
        ) {
            // The callback runs after the user confirms, outside this suspend call, so renewal
            // needs a fresh coroutine in this fragment's lifecycleScope, which cancels it if the
            // fragment is destroyed.
            this@confirmRdpRenewal.lifecycleScope.launch {
                renewRdpService(token, rdp, context)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation skips the error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            getString(R.string.rdp_error_failed, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

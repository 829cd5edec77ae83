/*
 * Files an affiliate payout request as a support ticket whose text names the wallet and the euro
 * amount, then confirms it with a bordered dialog. Any failure other than cancellation shows a
 * toast with the error message instead.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

internal suspend fun BillingDialogFragment.submitWithdrawalRequest(
    address: String,
    amount: Double,
    token: String,
    ctx: Context
) {
    try {
        // The ticket text uses the Double's default string form; for example, 12.5 gives "€12.5".
        // The dialog below uses formatEuro instead.
        val payload =
            "AFFILIATE PROGRAM WITHDRAWAL REQUEST:\nTarget Wallet: $address\nRequested Payout: €$amount\nStatus: Pending manual operator verification."
        XTeleportClient.api.createSupportTicketTolerant(
            "Bearer $token",
            SupportTicketRequest(payload)
        )

        // The dialog is built only after the ticket call returns, so a failed submission never
        // shows the confirmation.
        AlertDialog.Builder(ctx)
            .setTitle(R.string.billing_withdraw_requested_title)
            .setMessage(
                getString(
                    R.string.billing_withdraw_requested_message,
                    formatEuro(amount),
                    address
                )
            )
            .setPositiveButton(R.string.billing_withdraw_requested_ack, null)
            .show().window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            ctx,
            getString(R.string.billing_error_submit_request, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

/*
 * Files a support ticket asking to register the user as a reseller for bulk voucher purchases,
 * then reports the outcome in a long toast. It mirrors the partnership request except for the
 * ticket text and the confirmation string.
 */
package org.amnezia.awg.fragment

import android.widget.Toast

import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

internal suspend fun submitResellerRequest(token: String, fragment: BillingDialogFragment) {
    try {
        XTeleportClient.api.createSupportTicketTolerant(
            token = "Bearer $token",
            request = SupportTicketRequest(
                description = "RESELLER APPLICATION: User requests to register as a reseller for bulk voucher purchasing."
            )
        )
        Toast.makeText(
            fragment.context,
            fragment.getString(R.string.billing_reseller_submitted),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: CancellationException) {
        // Cancellation is passed on rather than shown as a generic error toast.
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            fragment.context,
            fragment.getString(R.string.billing_error_generic, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

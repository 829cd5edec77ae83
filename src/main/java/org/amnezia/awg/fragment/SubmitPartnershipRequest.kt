/*
 * Files a support ticket asking to enable the affiliate partner program, sending the token as a
 * Bearer header, then reports the outcome in a long toast.
 */
package org.amnezia.awg.fragment

import android.widget.Toast

import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

internal suspend fun submitPartnershipRequest(token: String, fragment: BillingDialogFragment) {
    try {
        XTeleportClient.api.createSupportTicketTolerant(
            token = "Bearer $token",
            request = SupportTicketRequest(
                description = "PARTNERSHIP APPLICATION: User requests to activate affiliate partner program."
            )
        )
        // The call's return value is not checked, so this confirmation appears whenever the
        // request completes without throwing.
        Toast.makeText(
            fragment.context,
            fragment.getString(R.string.billing_partnership_submitted),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            fragment.context,
            fragment.getString(R.string.billing_error_generic, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}

/*
 * Charges a card payment for a plan after a fixed 2.5-second pause and drives the billing dialog
 * from the result. A successful response records the plan through the fragment, refreshes the
 * parent tunnel list when there is one, then closes both the inner dialog and the fragment. A
 * refused response or a thrown error leaves both open, shows the server or exception message, and
 * restores the submit button so the user can retry.
 */
package org.amnezia.awg.fragment

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import com.google.android.material.button.MaterialButton

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.CardDetails
import org.amnezia.awg.backend.api.PaymentChargeRequest
import org.amnezia.awg.backend.api.XTeleportClient

internal suspend fun checkoutWithCard(
    token: String,
    planId: String,
    amount: Double,
    num: String,
    exp: String,
    cvc: String,
    context: Context,
    fragment: BillingDialogFragment,
    dialog: AlertDialog,
    btnSubmitCard: MaterialButton
) {
    // Sits outside the try, so a cancellation during the wait ends the call before any request is
    // made.
    delay(2500)
    try {
        val response = XTeleportClient.api.chargePayment(
            token = "Bearer $token",
            request = PaymentChargeRequest(
                paymentMethod = "card",
                planId = planId,
                amount = amount,
                cardDetails = CardDetails(num, exp, cvc)
            )
        )

        if (response.success) {
            Toast.makeText(context, R.string.billing_checkout_card_success, Toast.LENGTH_SHORT).show()
            fragment.handlePaymentSuccess(planId)

            val parent = fragment.parentFragment
            if (parent is TunnelListFragment) parent.refreshProfile()

            dialog.dismiss()
            fragment.dismiss()
        } else {
            // A null server message becomes an empty format argument rather than the text "null".
            Toast.makeText(context, fragment.getString(R.string.billing_error_payment_failed, response.message ?: ""), Toast.LENGTH_LONG).show()
            btnSubmitCard.isEnabled = true
            btnSubmitCard.text = fragment.getString(R.string.billing_checkout_pay, fragment.formatEuro(amount))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, fragment.getString(R.string.billing_error_payment_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
        btnSubmitCard.isEnabled = true
        btnSubmitCard.text = fragment.getString(R.string.billing_checkout_pay, fragment.formatEuro(amount))
    }
}

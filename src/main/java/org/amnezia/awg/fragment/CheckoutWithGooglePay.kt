/*
 * Runs the card checkout flow with a Google Pay charge instead. It waits 2 seconds, then posts a
 * charge that carries no card details. On success it records the plan, refreshes a parent tunnel
 * list if present, and dismisses the dialog and fragment. On a refused charge or an exception it
 * shows the message and re-enables the button with its fixed Google Pay label, which, unlike the
 * card button, does not include the amount.
 */
package org.amnezia.awg.fragment

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import com.google.android.material.button.MaterialButton

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.PaymentChargeRequest
import org.amnezia.awg.backend.api.XTeleportClient

internal suspend fun checkoutWithGooglePay(
    token: String,
    planId: String,
    amount: Double,
    context: Context,
    fragment: BillingDialogFragment,
    dialog: AlertDialog,
    btnGooglePay: MaterialButton
) {
    delay(2000)
    try {
        // Try the charge API first
        val response = XTeleportClient.api.chargePayment(
            token = "Bearer $token",
            request = PaymentChargeRequest(
                paymentMethod = "google_pay",
                planId = planId,
                amount = amount
            )
        )

        if (response.success) {
            Toast.makeText(context, R.string.billing_checkout_google_success, Toast.LENGTH_SHORT).show()
            fragment.handlePaymentSuccess(planId)

            // Refresh profile in parent tunnel list
            val parent = fragment.parentFragment
            if (parent is TunnelListFragment) parent.refreshProfile()

            dialog.dismiss()
            fragment.dismiss()
        } else {
            Toast.makeText(context, fragment.getString(R.string.billing_error_payment_failed, response.message ?: ""), Toast.LENGTH_LONG).show()
            btnGooglePay.isEnabled = true
            btnGooglePay.text = fragment.getString(R.string.billing_checkout_google_pay)
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught by the general Exception handler
        // below and reported as a failed payment.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, fragment.getString(R.string.billing_error_payment_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
        btnGooglePay.isEnabled = true
        btnGooglePay.text = fragment.getString(R.string.billing_checkout_google_pay)
    }
}

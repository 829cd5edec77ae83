/*
 * Buys a tariff plan from the account balance and reports the outcome with toasts. It calls
 * purchaseTariffFromBalance. On success it updates the wallet balance text, reloads the profile
 * and asks a parent TunnelListFragment to refresh. The progress dialog passed in is dismissed on
 * every path except cancellation, which is rethrown so the coroutine can stop.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import retrofit2.HttpException

internal suspend fun BillingDialogFragment.payFromBalanceRequest(
    token: String,
    planId: String,
    progressDialog: ProgressDialog,
    context: Context
) {
    try {
        val response = purchaseTariffFromBalance(token, planId)

        progressDialog.dismiss()

        // A null success flag counts as success; only an explicit false takes the failure branch.
        if (response.success != false) {
            Toast.makeText(
                context,
                R.string.billing_balance_payment_success,
                Toast.LENGTH_LONG
            ).show()

            handlePaymentSuccess(planId)

            // With no fragment view, the screen updates are skipped, but handlePaymentSuccess has
            // already run.
            view?.let { billingView ->
                response.balance?.let { balance ->
                    billingView.findViewById<TextView?>(R.id.tv_wallet_balance)
                        ?.text = "€${formatEuro(balance)}"
                }
                loadUserProfile(token, billingView)
                (parentFragment as? TunnelListFragment)?.refreshProfile()
            }
        } else {
            Toast.makeText(
                context,
                getString(R.string.billing_error_payment_failed, (response.message ?: "")),
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: HttpException) {
        progressDialog.dismiss()
        val errorMessage = parseServerError(e)
        Toast.makeText(
            context,
            errorMessage,
            Toast.LENGTH_LONG
        ).show()
    } catch (e: IOException) {
        progressDialog.dismiss()
        Toast.makeText(
            context,
            getString(R.string.auth_error_network),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: CancellationException) {
        // The exception is rethrown without dismissing the dialog, so cancellation reaches the
        // caller.
        throw e
    } catch (e: Exception) {
        progressDialog.dismiss()
        Toast.makeText(
            context,
            getString(R.string.billing_error_unknown_payment_prefix) + ": " + e.message,
            Toast.LENGTH_LONG
        ).show()
    }
}

/*
 * Converts a euro amount to rubles using a fetched exchange rate, builds a payment link tagged
 * "esim" and opens it in a viewer activity. A caller-supplied progress dialog is dismissed in
 * every outcome, including cancellation. Failures are logged and shown as a toast.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.util.buildRussianPaymentUrl
import org.amnezia.awg.util.calculateRubles
import org.amnezia.awg.util.fetchEuroToRubles

internal suspend fun EsimDialogFragment.openRussianPaymentFlow(
    amount: Double,
    login: String,
    context: Context,
    progress: ProgressDialog,
) {
    try {
        val euroRate = fetchEuroToRubles()
        val amountRub = calculateRubles(amount, euroRate)

        // The ruble amount, not the original euro amount, goes into the link.
        val paymentUrl = buildRussianPaymentUrl(login, amountRub, "esim")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("EsimDialog", "Unable to open RUB payment", e)
        Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
    } finally {
        progress.dismiss()
    }
}

/*
 * Opens a ruble payment page. It fetches the euro-to-ruble rate, converts the euro amount, builds
 * the payment URL for the login and type, and launches it externally. Errors are logged and shown
 * as a toast, while cancellation is rethrown.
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

internal suspend fun BillingDialogFragment.openRussianPayment(
    amount: Double,
    login: String,
    type: String,
    context: Context?,
    progress: ProgressDialog
) {
    try {
        val rate = fetchEuroToRubles()
        val rubles = calculateRubles(amount, rate)
        val url = buildRussianPaymentUrl(login, rubles, type)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("BillingDialog", "Unable to open RUB payment", e)
        Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success, error and cancellation alike, so the caller's progress dialog never
        // stays open.
        progress.dismiss()
    }
}

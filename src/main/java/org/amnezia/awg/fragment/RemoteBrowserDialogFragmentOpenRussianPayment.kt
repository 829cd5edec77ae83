/*
 * Converts requiredAmount to rubles with a freshly fetched euro rate and builds a payment URL
 * tagged "rdp" for username. It then opens that URL with an ACTION_VIEW intent. Failures are
 * logged and shown as a long toast.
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

internal suspend fun RemoteBrowserDialogFragment.openRussianPayment(
    requiredAmount: Double,
    username: String,
    context: Context,
    progress: ProgressDialog
) {
    try {
        val rate = fetchEuroToRubles()
        val rubles = calculateRubles(requiredAmount, rate)
        val paymentUrl = buildRussianPaymentUrl(username, rubles, "rdp")
        // If no app can handle the URL, Android throws ActivityNotFoundException, which the
        // Exception catch below reports.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("RdpDialog", "Unable to open RUB payment", e)
        Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
    } finally {
        // This runs in finally, so the progress dialog closes after success, failure or
        // cancellation.
        progress.dismiss()
    }
}

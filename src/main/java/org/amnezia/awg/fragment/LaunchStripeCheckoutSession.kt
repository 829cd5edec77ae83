/*
 * Starts a card checkout for a chosen tariff. It shows a localized redirect toast, then asks the
 * backend to create a Stripe checkout session from the tariff, email, locale and fixed return
 * URLs. It then opens the returned URL in an external viewer. Any failure other than coroutine
 * cancellation is logged and shown to the user as a localized toast rather than thrown.
 */
package org.amnezia.awg.fragment

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.backend.api.StripeCheckoutSessionRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient

internal suspend fun BillingDialogFragment.launchStripeCheckoutSession(
    lang: String,
    tariff: TariffDto,
    emailToSend: String,
    localeToSend: String,
    token: String
) {
    try {
        // Only the exact code "ru" gets Russian text; every other language value falls back to
        // English.
        val statusMsg = if (lang == "ru") "Перенаправление на страницу оплаты..." 
        else "Redirecting to checkout page..."
        Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show()

        val successUrl = "https://vpnshop.example/payment/success"
        val cancelUrl = "https://vpnshop.example/payment/cancel"
        
        val request = StripeCheckoutSessionRequest(
            tariff.id,
            tariff.id,
            emailToSend,
            localeToSend,
            successUrl,
            cancelUrl
        )

        val response = XTeleportClient.api.createStripeCheckoutSession(
            "Bearer $token",
            request
        )

        // Prefer the dedicated checkout URL, fall back to the generic one
        val checkoutUrl = response.checkoutUrl ?: response.url
        
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
        startActivity(intent)

    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, instead of being reported as a
        // payment error.
        throw e
    } catch (e: Exception) {
        Log.e("BillingDialog", "Failed to create Stripe session", e)
        val failMsg = if (lang == "ru") "Ошибка создания сессии оплаты: ${e.message ?: ""}" 
        else "Payment setup failed: ${e.message ?: ""}"
        Toast.makeText(context, failMsg, Toast.LENGTH_LONG).show()
    }
}

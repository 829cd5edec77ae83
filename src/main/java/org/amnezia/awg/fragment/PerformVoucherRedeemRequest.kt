/*
 * Redeems a voucher code, then refreshes the billing view and reports each outcome with toasts.
 * The code passes through VoucherCode.normalize before it is sent. Redemption and refresh fail
 * separately: a failed refresh still shows the success toast, followed by a refresh warning. The
 * finally block clears redeemInProgress on every path, including cancellation.
 */
package org.amnezia.awg.fragment

import android.util.Log
import android.view.View
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.VoucherCode
import org.amnezia.awg.backend.api.VoucherRedeemRequest
import org.amnezia.awg.backend.api.XTeleportClient
import retrofit2.HttpException

internal suspend fun BillingDialogFragment.performVoucherRedeemRequest(
    token: String,
    code: String,
    view: View
) {
    try {
        // If this call throws, the refresh and the success toast are both skipped.
        XTeleportClient.api.redeemVoucher(
            token = "Bearer $token",
            request = VoucherRedeemRequest(VoucherCode.normalize(code))
        )

        // A failed refresh does not undo the redemption; it is only reported
        val failedToRefresh = try {
            refreshAfterVoucherRedemption(token, view)
            false
        } catch (e: Exception) {
            true
        }

        Toast.makeText(
            context,
            getString(R.string.voucher_success),
            Toast.LENGTH_LONG
        ).show()

        if (failedToRefresh) {
            Toast.makeText(
                context,
                getString(R.string.voucher_refresh_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: HttpException) {
        val errorMessage = parseServerError(e)
        Toast.makeText(
            context,
            errorMessage,
            Toast.LENGTH_LONG
        ).show()
    } catch (e: IOException) {
        Toast.makeText(
            context,
            getString(R.string.auth_error_network),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: CancellationException) {
        // The cancellation is logged and then rethrown so the coroutine stops.
        Log.i("BillingDialog", "Voucher request cancelled: ${e.message ?: "no reason"}")
        throw e
    } catch (e: Exception) {
        // Any other failure shows the unknown-voucher prefix followed by the exception's message.
        Toast.makeText(
            context,
            getString(R.string.voucher_error_unknown) + ": " + e.message,
            Toast.LENGTH_LONG
        ).show()
    } finally {
        redeemInProgress = false
    }
}

/*
 * Writes one debug log line per request event with endpoint, status, whether authorization was
 * sent, session generation and token fingerprint.
 */
package org.amnezia.awg.backend.session

import android.util.Log

internal object AndroidSafeRequestLogger : SafeRequestLogger {
    override fun log(event: SafeRequestLog) {
        // The cancellation reason is cut to 120 characters and left out when null; a null status
        // prints as a dash.
        val cancellation = event.cancellationReason?.let { " cancellation=${it.take(120)}" }.orEmpty()
        Log.d(
            "XTeleportHttp",
            "endpoint=${event.endpoint} status=${event.status ?: "-"} " +
                "authorization=${event.hasAuthorization} generation=${event.sessionGeneration} " +
                "token_fp=${event.tokenFingerprint}$cancellation"
        )
    }
}

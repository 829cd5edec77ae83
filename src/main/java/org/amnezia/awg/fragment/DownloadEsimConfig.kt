/*
 * Fetches an eSIM service's configuration from the backend using a bearer token. It writes the
 * response text into the app's external Downloads folder under the given filename. Success and
 * failure are each reported by both a toast and a log entry.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.os.Environment
import android.widget.Toast
import java.io.File
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.ZapLogger

suspend fun EsimDialogFragment.downloadEsimConfig(serviceId: String, token: String, context: Context, filename: String) {
    ZapLogger.log(
        "info",
        "Downloading eSIM configuration",
        "service_id" to serviceId,
        "source_url" to "user/services/$serviceId/config-download"
    )
    try {
        val response = XTeleportClient.api.downloadServiceConfig("Bearer $token", serviceId)
        // The whole body is read into one string before any file is touched, so a failed request
        // or read leaves nothing on disk.
        val configBody = response.string()

        // Use app-specific external storage directory
        val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(downloadsDir, filename)
        // writeText replaces the contents of any existing file with the same name.
        file.writeText(configBody)

        Toast.makeText(context, getString(R.string.esim_toast_saved, file.name), Toast.LENGTH_LONG).show()
        ZapLogger.log(
            "info",
            "Successfully downloaded eSIM configuration",
            "service_id" to serviceId,
            "filename" to filename
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops; otherwise the generic catch
        // below would treat it as a download failure.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, getString(R.string.esim_toast_download_failed, e.message), Toast.LENGTH_LONG).show()
        ZapLogger.log(
            "error",
            "Failed to download eSIM configuration",
            "service_id" to serviceId,
            "error" to e.message
        )
    }
}

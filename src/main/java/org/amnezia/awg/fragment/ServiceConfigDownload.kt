/*
 * Fetches a service's configuration text with the bearer token and writes it to the given file
 * name in the app-specific external Downloads directory. ZapLogger records the start, the success
 * and any failure. The user sees a toast naming the saved file, or one with the exception message.
 * Cancellation is rethrown without a toast or failure log.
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

/**
 * Downloads a service configuration file and saves it to the app's external Downloads directory.
 */
internal suspend fun RemoteBrowserDialogFragment.downloadServiceConfigFile(
    serviceId: String,
    token: String,
    context: Context,
    filename: String
) {
    ZapLogger.log("info", "Downloading browser service configuration",
        "service_id" to serviceId,
        "source_url" to "user/services/$serviceId/config-download"
    )
    try {
        val response = XTeleportClient.api.downloadServiceConfig("Bearer $token", serviceId)
        // The entire response body is read into memory as one string before anything is written.
        val conf = response.string()
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val file = File(dir, filename)
        // writeText replaces any existing file of the same name and encodes the text as UTF-8.
        file.writeText(conf)

        Toast.makeText(
            context,
            getString(R.string.rdp_saved_to_downloads, file.name),
            Toast.LENGTH_LONG
        ).show()
        ZapLogger.log("info", "Successfully downloaded browser service configuration",
            "service_id" to serviceId,
            "filename" to filename
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(
            context,
            getString(R.string.rdp_error_failed, e.message ?: ""),
            Toast.LENGTH_LONG
        ).show()
        // The error log records only the exception message, which may be null.
        ZapLogger.log("error", "Failed to download browser service configuration",
            "service_id" to serviceId,
            "error" to e.message
        )
    }
}

/*
 * Appends a fixed block of network diagnostics to a user's report text: the trimmed description, a
 * blank line, a bracketed header, then one labelled line per field in a set order, ending with the
 * device label and no trailing newline. A missing value prints as Unavailable rather than dropping
 * its line, so each report has the same lines in the same order.
 */
package org.amnezia.awg.util

import java.util.Locale

object SupportReportFormatter {
    fun enrich(
        description: String,
        info: DirectNetworkInfo,
        connectionLabel: String,
        timestamp: String,
        deviceLabel: String,
    ): String = buildString {
        append(description.trim())
        append("\n\n[Direct network diagnostics]\n")
        append("Real IP: ").append(info.ip.nonBlank() ?: "Unavailable").append('\n')
        append("IP country: ").append(info.countryCode.nonBlank() ?: "Unavailable").append('\n')
        append("Device coordinates: ")
        val latitude = info.latitude
        val longitude = info.longitude
        append(
            if (latitude != null && longitude != null) {
                // Locale.US keeps a dot as the decimal separator on any device; both coordinates
                // must be present, e.g. 52.5 and 13.4 give 52.500000, 13.400000.
                String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
            } else {
                "Unavailable"
            },
        )
        append('\n')
        append("Device location accuracy: ")
        append(info.accuracyMeters?.let { String.format(Locale.US, "±%.1f m", it) } ?: "Unavailable")
        append('\n')
        append("Device location provider: ").append(info.locationProvider.nonBlank() ?: "Unavailable").append('\n')
        append("Device location captured at (UTC): ")
            .append(info.locationCapturedAtUtc.nonBlank() ?: "Unavailable")
            .append('\n')
        append("Device location status: ").append(info.locationSource).append('\n')
        append("Captured at (UTC): ").append(timestamp).append('\n')
        append("Connection before report: ").append(connectionLabel).append('\n')
        append("Device: ").append(deviceLabel)
    }
}

/*
 * Fetches the user's services with a bearer token, keeps only those whose type is exactly "eSIM",
 * sorts them for display and rebuilds the active-eSIM table from them. The label and the scrolling
 * table are shown or hidden together. Any exception, including a failed request, leaves the views
 * untouched.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.XTeleportServiceUi

internal suspend fun EsimDialogFragment.loadActiveEsimsFlow(token: String, view: View) {
    try {
        val services = XTeleportClient.api.getServices("Bearer $token")
            .filter { it.serviceType == "eSIM" }
        // The raw services are discarded after sorting, and only the sorted list drives the table.
        val esimServices = XTeleportServiceUi.sortServicesForDisplay(services)

        val scrollView = view.findViewById<View>(R.id.hsv_esim_table)
        val tableLayout = view.findViewById<TableLayout>(R.id.tl_esim_table)
        val tvLabel = view.findViewById<TextView>(R.id.tv_active_esims_label)

        if (esimServices.isNotEmpty()) {
            tvLabel.visibility = View.VISIBLE
            scrollView.visibility = View.VISIBLE

            // Keep the header row, drop the previously rendered rows
            if (tableLayout.childCount > 1) {
                // Index 0 is the header row, so with 4 children this removes the 3 rows after it
                // before new rows are added.
                tableLayout.removeViews(1, tableLayout.childCount - 1)
            }

            for (svc in esimServices) {
                tableLayout.addView(createEsimTableRow(token, svc))
            }
        } else {
            // With no eSIM services the label and table are hidden, but old rows stay in the
            // layout.
            tvLabel.visibility = View.GONE
            scrollView.visibility = View.GONE
        }
    } catch (_: Exception) {
        // Failures leave the table as it is
    }
}

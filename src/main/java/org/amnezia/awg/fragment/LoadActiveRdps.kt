/*
 * Loads the user's services, keeps those whose serviceType is exactly "RDP", and orders them with
 * XTeleportServiceUi.sortServicesForDisplay. It then rebuilds the RDP table in root with one
 * createRdpTableRow row per service. An empty result hides the label and the table. A failed
 * request leaves the views as they were and shows a short toast.
 */
package org.amnezia.awg.fragment

import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.util.XTeleportServiceUi

internal suspend fun RemoteBrowserDialogFragment.loadActiveRdpsFlow(token: String, root: View) {
    try {
        val services = XTeleportClient.api.getServices("Bearer $token")
            .filter { it.serviceType == "RDP" }
        val sorted = XTeleportServiceUi.sortServicesForDisplay(services)

        val tableScroll = root.findViewById<View>(R.id.hsv_rdp_table)
        val table = root.findViewById<TableLayout>(R.id.tl_rdp_table)
        val label = root.findViewById<TextView>(R.id.tv_active_rdps_label)

        if (sorted.isNotEmpty()) {
            label.visibility = View.VISIBLE
            tableScroll.visibility = View.VISIBLE
            val headerCount = 1
            // Child 0 is the header row and is kept. Every later row is removed so repeated loads
            // do not duplicate entries; for example, 4 children lead to removeViews(1, 3).
            if (table.childCount > headerCount) table.removeViews(headerCount, table.childCount - headerCount)

            sorted.forEach { service ->
                table.addView(createRdpTableRow(token, service))
            }
        } else {
            // The previous data rows are not removed here, only hidden along with the table.
            label.visibility = View.GONE
            tableScroll.visibility = View.GONE
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, getString(R.string.rdp_error_load_services, e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}

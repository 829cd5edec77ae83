/*
 * Reacts to a failed connectivity check by posting a system notification, then either showing a
 * toast, a dialog or rotating the connection.
 */
package org.amnezia.awg.fragment

import android.widget.Toast
import org.amnezia.awg.R
import org.amnezia.awg.util.NotificationHelper

internal class ConnectivityFallbackAction(private val fragment: TunnelListFragment) {
    fun execute() {
        // The check ran off the main thread; the screen may have gone meanwhile.
        val context = fragment.context ?: return
        NotificationHelper.showSystemNotification(context, "CONNECTION_DISRUPTION")

        // With fallback and red mode both off, only a toast is shown; otherwise an attached
        // fragment shows a dialog and a detached one rotates directly.
        if (!fragment.isFallbackEnabled && !fragment.isRedModeActive) {
            Toast.makeText(fragment.context, R.string.msg_server_unreachable, Toast.LENGTH_SHORT).show()
        } else {
            if (fragment.isAdded) {
                fragment.showConnectivityIssueDialog()
            } else {
                fragment.rotateConnection()
            }
        }
    }
}

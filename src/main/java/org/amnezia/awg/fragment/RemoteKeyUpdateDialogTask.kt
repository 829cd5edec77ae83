/*
 * Applies a pending remote key update through RemoteKeyUpdateManager, then dismisses the progress
 * dialog whatever the result. Success toasts the returned count and asks the fragment to
 * reconnect; failure logs the error and toasts its message.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import org.amnezia.awg.R
import org.amnezia.awg.worker.RemoteKeyUpdateManager

internal class RemoteKeyUpdateDialogTask(
    private val context: Context,
    private val progress: ProgressDialog,
    private val fragment: TunnelListFragment,
) {
    suspend fun execute() {
        val result = RemoteKeyUpdateManager.applyPendingUpdate(context)
        // Dismissed before branching, so the dialog closes on both success and failure.
        progress.dismiss()
        result
            .onSuccess { count ->
                Toast.makeText(
                    context,
                    fragment.getString(R.string.remote_key_update_success, count),
                    Toast.LENGTH_LONG,
                ).show()
                fragment.reconnectAfterRemoteKeyUpdate()
            }
            .onFailure { error ->
                Log.e("TunnelList", "Remote key update failed", error)
                // A null error message is shown as empty text.
                Toast.makeText(
                    context,
                    fragment.getString(R.string.remote_key_update_error, error.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
            }
    }
}

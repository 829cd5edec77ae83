package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.worker.RemoteKeyUpdateManager

class TunnelListFragment : Fragment() {

    companion object

    internal var userWantsConnect = false
    
    private var fastConfigIndex = 0
    private var timerActive = false
    
    private var userCountry: String? = null
    private var geoIpChecked = false // Flag to avoid multiple countries check

    internal var binding: TunnelListFragmentBinding? = null

    // Receives stats and stop broadcasts from the Clash service.
    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts can arrive while the fragment is detached; those are ignored.
            if (isAdded) {
                updateBottomStatus()
            }
        }
    }
    private var backgroundDrawable: AnimatedGradientDrawable? = null
    private var isKeyUpdateDialogShown = false

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners.
     */
    private val signalsPreferenceListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "signals_json" || key == "rotation_reference_time") {
            lifecycleScope.launch {
                refreshSignalsNow()
            }
        }
    }

    private val remoteConfigPreferenceListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == RemoteKeyUpdateManager.KEY_PENDING) {
            maybeShowRemoteKeyUpdateDialog()
        }
    }

    internal fun maybeShowRemoteKeyUpdateDialog() {
        if (!isAdded || isKeyUpdateDialogShown) return
        val ctx = requireContext()
        // A manual update already in progress suppresses the prompt.
        if (RemoteKeyUpdateManager.isManualUpdateActive(ctx)) return
        if (!RemoteKeyUpdateManager.hasPendingUpdate(ctx)) return

        // Set before the dialog is built so a preference change or a resume cannot open a second
        // copy; the dismiss listener clears it for either button.
        isKeyUpdateDialogShown = true
        val count = RemoteKeyUpdateManager.pendingUpdateCount(ctx)
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.remote_key_update_title)
            .setMessage(getString(R.string.remote_key_update_message, count))
            .setPositiveButton(R.string.remote_key_update_accept) { _, _ ->
                val progress = ProgressDialog.show(
                    ctx,
                    null,
                    getString(R.string.remote_key_update_progress),
                    true,
                    false
                )
                lifecycleScope.launch {
                    val installed = XTeleportSession.applyPendingRemoteKeysIfNeeded(ctx)
                    // Dismissed before branching so the spinner closes on both success and
                    // failure.
                    progress.dismiss()

                    if (!installed) {
                        Toast.makeText(ctx, R.string.remote_key_update_failed, Toast.LENGTH_LONG).show()
                        return@launch
                    }

                    // The update is accepted only after the keys are installed; on failure it
                    // stays pending, so the prompt can return on the next resume or preference
                    // change.
                    RemoteKeyUpdateManager.acceptPendingUpdate(ctx)
                    Toast.makeText(ctx, R.string.remote_key_update_success, Toast.LENGTH_SHORT).show()
                    reconnectAfterRemoteKeyUpdate()
                }
            }
            .setNegativeButton(R.string.remote_key_update_decline) { _, _ ->
                RemoteKeyUpdateManager.declinePendingUpdate(ctx)
            }
            .create()

        dialog.setOnDismissListener {
            isKeyUpdateDialogShown = false
        }
        dialog.show()
    }

    fun applySettingsPreferences() {
        if (!isAdded) return
        updateModeUI()
        if (areThreatAlertsEnabled()) {
            showNextSignal()
        }
    }

    fun onRemoteKeysInstalled() {
        if (!isAdded) return
        reconnectAfterRemoteKeyUpdate()
    }

    private fun areThreatAlertsEnabled(): Boolean =
        requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("threat_alerts_enabled", true)

    private fun isRiskIndicatorEnabled(): Boolean =
        requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("risk_indicator_enabled", true)

    internal fun reconnectAfterRemoteKeyUpdate() {
        // Reconnects only if the switch shows the tunnel as on; otherwise the new keys wait for
        // the next manual connect.
        val shouldReconnect = binding?.tunnelSwitch?.isChecked == true
        if (!shouldReconnect) return

        lifecycleScope.launch {
            disconnectAll()
            kotlinx.coroutines.delay(600)
            connectWithActiveProtocol()
        }
    }

    override fun onResume() {
        super.onResume()
        requireContext().getSharedPreferences("xteleport_signals", android.content.Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(signalsPreferenceListener)
        requireContext().getSharedPreferences("remote_config", android.content.Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        maybeShowRemoteKeyUpdateDialog()
        org.amnezia.awg.worker.SignalSyncWorker.enqueueImmediate(requireContext())
        showNextSignal()
        timerActive = true
        backgroundDrawable?.start()
        val clashFilter = IntentFilter().apply {
            addAction("org.amnezia.awg.ACTION_GET_STATS")
            addAction("STOPPED")
        }
        // Not exported, so broadcasts from other apps cannot trigger status updates.
        ContextCompat.registerReceiver(
            requireContext(),
            clashReceiver,
            clashFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        lifecycleScope.launch {
            loadPersistentData()
            updateModeUI()

            // Refresh the profile only when a session token exists.
            if (org.amnezia.awg.backend.session.XTeleportSession.manager.currentToken() != null) {
                try {
                    refreshProfileNow()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    Log.i("TunnelList", "Resume profile refresh cancelled: ${e.message ?: "no reason"}")
                    // Rethrown so cancellation still stops the coroutine; the generic catch below
                    // would otherwise swallow it.
                    throw e
                } catch (e: Exception) {
                    // On a failed refresh, the cached expiry, which may be null, still drives the
                    // expiration notifications.
                    val expiry = requireContext()
                        .getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                        .getString("premium_expires_at", null)
                    NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiry)
                }
            }

            // The flag is set only after a successful detection, so a failure is retried on the
            // next resume.
            if (!geoIpChecked) {
                detectCountry()
            }

            val tunnels = Application.getTunnelManager().getTunnels()
            // A tunnel that is already up takes priority over the fast-config choice.
            val upTunnel = tunnels.firstOrNull { it.state == Tunnel.State.UP } as? ObservableTunnel
            if (upTunnel != null) {
                binding?.tunnel = upTunnel
            } else {
                // The index is zero-based and the names one-based: index 0 gives "client1", index
                // 2 gives "client3". If neither that name nor "client1" exists, the bound tunnel
                // becomes null.
                val name = "client" + (fastConfigIndex + 1)
                binding?.tunnel = (tunnels[name] ?: tunnels["client1"]) as? ObservableTunnel
            }

            val clashRunning = isServiceRunning(org.amnezia.awg.backend.ClashService::class.java)
            // An up tunnel counts as running even if the service check does not find the service.
            val awgRunning = upTunnel != null || isServiceRunning(org.amnezia.awg.backend.GoBackend.VpnService::class.java)
            val actuallyUp = clashRunning || awgRunning

            binding?.tunnelSwitch?.setCheckedInternal(actuallyUp)
            updateBreakerState(if (actuallyUp) Tunnel.State.UP else Tunnel.State.DOWN)
            updateBottomStatus()

            // Brings the real state in line with the user's intent: running but unwanted is
            // stopped, wanted but down is started.
            if (actuallyUp && !userWantsConnect) {
                disconnectAll()
            } else if (!actuallyUp && userWantsConnect) {
                setTunnelState(null, true)
            }

            kotlinx.coroutines.delay(500)
            refreshSignalsNow()
        }
        startMainLoop()
    }

    private fun detectCountry() {
        lifecycleScope.launch {
            try {
                userCountry = CountryDetector.detectCountry(requireContext())
                geoIpChecked = true
                savePersistentData()
            } catch (e: Exception) {
                Log.e("TunnelList", "Country detection failed", e)
            }
        }
    }

}

package org.amnezia.awg.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.widget.ToggleSwitch

class TunnelListFragment : Fragment() {

    private var binding: TunnelListFragmentBinding? = null

    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    private var connectionJob: Job? = null

    private var userWantsConnect = false
    private var isConnectingInProcess = false
    private var hasActiveTariff = false
    private var isGuestMode = true
    private var userName = "guest"
    private var userToken: String? = null

    private var geoIpChecked = false
    private var connectionGeneration = 0L
    private var userCountry: String? = null
    private var usedSeconds = 0
    private var isDisconnectConfirmationShown = false

    private var currentMode = Mode.FAST
    private var activeProtocol: Protocol = Protocol.T1
    private var hardConfigIndex = 0
    private var fastConfigIndex = 0
    private var isFallbackEnabled = true
    private var selectedCountry = "FR"
    private var isRedModeActive = false
    private var selectedRussiaTunnelName = "russia_moscow"

    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }

    private fun loadPersistentData() {
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // The date string uses Locale.US so the daily reset compares the same digits whatever the
        // device locale is. When the stored day differs, used_seconds is reset to 0 once per
        // calendar day.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastDate = prefs.getString("last_date", "")
        if (lastDate != currentDate) {
            prefs.edit().putInt("used_seconds", 0).putString("last_date", currentDate).apply()
        }
        isGuestMode = prefs.getBoolean("is_guest", true)
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)
        userName = prefs.getString("user_name", "guest") ?: "guest"
        userToken = XTeleportSession.manager.currentToken()

        // The stored value must be an exact Mode name; any other string makes valueOf throw.
        currentMode = Mode.valueOf(prefs.getString("current_mode", "FAST") ?: "FAST")
        // Both the older names ("AMNEZIA", "XRAY") and the enum names are accepted. A missing or
        // unknown value falls back to T1.
        activeProtocol = when (prefs.getString("active_protocol", null)) {
            "AMNEZIA", "T1" -> Protocol.T1
            "XRAY", "T2" -> Protocol.T2
            else -> Protocol.T1
        }
        hardConfigIndex = prefs.getInt("hard_index", 0)
        fastConfigIndex = prefs.getInt("fast_index", 0)
        // The stored indexes are clamped to the current config counts, e.g. a saved 7 with 5
        // configs becomes 4. Both counts must be at least 1, or coerceIn and random() throw.
        hardConfigIndex = hardConfigIndex.coerceIn(0, hardConfigCount() - 1)
        fastConfigIndex = fastConfigIndex.coerceIn(0, fastConfigCount() - 1)

        val isFirstRunDone = prefs.getBoolean("is_first_run_done", false)
        // On first run a connect intent is set and a random config is picked by locale. Both are
        // written at once so a restart does not pick again.
        if (!isFirstRunDone) {
            prefs.edit().putBoolean("is_first_run_done", true).apply()
            userWantsConnect = true
            if (isRussianLocale()) {
                activeProtocol = Protocol.T2
                hardConfigIndex = (0 until hardConfigCount()).random()
            } else {
                activeProtocol = Protocol.T1
                fastConfigIndex = (0 until fastConfigCount()).random()
            }
            prefs.edit()
                .putBoolean("user_wants_connect", true)
                .putString("active_protocol", activeProtocol.name)
                .putInt("hard_index", hardConfigIndex)
                .putInt("fast_index", fastConfigIndex)
                .apply()
        } else {
            userWantsConnect = prefs.getBoolean("user_wants_connect", false)
        }

        connectionGeneration = prefs.getLong("connection_generation", 0L)
        // This reads 0 after a day change because apply() updates the in-memory prefs immediately.
        usedSeconds = prefs.getInt("used_seconds", 0)
        userCountry = prefs.getString("user_country", null)
        // GeoIP counts as done only once a country has been cached.
        geoIpChecked = userCountry != null
        isFallbackEnabled = prefs.getBoolean("is_fallback_enabled", true)
        selectedCountry = normalizeCountryCode(prefs.getString("selected_country", "FR"))
        prefs.edit().remove("selected_remote_key").apply()

        isRedModeActive = prefs.getBoolean("is_red_mode_active", false)
        selectedRussiaTunnelName = prefs.getString("selected_russia_tunnel_name", "russia_moscow") ?: "russia_moscow"
    }

    private fun savePersistentData() {
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("current_mode", currentMode.name)
            .putString("active_protocol", activeProtocol.name)
            .putInt("hard_index", hardConfigIndex)
            .putInt("fast_index", fastConfigIndex)
            .putBoolean("user_wants_connect", userWantsConnect)
            .putLong("connection_generation", connectionGeneration)
            .putString("user_country", userCountry)
            .putBoolean("is_fallback_enabled", isFallbackEnabled)
            .putString("selected_country", selectedCountry)
            .putBoolean("is_red_mode_active", isRedModeActive)
            .putString("selected_russia_tunnel_name", selectedRussiaTunnelName)
            .apply()
    }

    fun setTunnelState(view: ToggleSwitch? = null, checked: Boolean) {
        val toggle = view ?: binding?.tunnelSwitch ?: return

        if (!checked) {
            showDisconnectConfirmation(toggle)
            return
        }

        // A repeated connect request while already wanted and checked does nothing, so a live
        // tunnel is not restarted.
        if (userWantsConnect && toggle.isChecked) {
            return
        }

        // Prefs are reloaded so the limit check sees the latest used_seconds and tariff flags.
        loadPersistentData()
        val dailyLimitSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        // A limit of -1 means no daily cap.
        if (dailyLimitSeconds != -1 && usedSeconds >= dailyLimitSeconds) {
            Toast.makeText(context, "Daily time limit reached.", Toast.LENGTH_LONG).show()
            toggle.setCheckedInternal(false)
            return
        }

        // If isRedModeActive, respect it. Otherwise apply default rotation logic based on mode.
        if (!isRedModeActive) {
            // FAST mode picks the protocol by locale on every connect. HARD mode keeps the
            // protocol and, with fallback on, only picks a new index for it.
            if (currentMode == Mode.FAST) {
                if (isRussianLocale()) {
                    activeProtocol = Protocol.T2
                    hardConfigIndex = (0 until hardConfigCount()).random()
                } else {
                    activeProtocol = Protocol.T1
                    fastConfigIndex = (0 until fastConfigCount()).random()
                }
            } else {
                if (isFallbackEnabled) {
                    if (activeProtocol == Protocol.T1) {
                        fastConfigIndex = (0 until fastConfigCount()).random()
                    } else {
                        hardConfigIndex = (0 until hardConfigCount()).random()
                    }
                } else {
                    applySelectedCountry()
                }
            }
        }

        // The connect intent is persisted before the permission prompt, so it survives if the
        // prompt leaves the screen.
        userWantsConnect = true
        savePersistentData()
        toggle.setCheckedInternal(true)
        updateBreakerState(org.amnezia.awg.backend.Tunnel.State.UP)
        startShieldPulseAnimation()
        // prepare() returns null when VPN permission is already granted, so connecting can start
        // directly.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            connectWithDualAttempt()
        }
    }

    private fun showDisconnectConfirmation(toggle: ToggleSwitch) {
        // This guard stops dialogs from stacking. The dismiss listener clears it after every exit
        // path, while cancel and the negative button put the switch back on.
        if (isDisconnectConfirmationShown) return
        isDisconnectConfirmationShown = true
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.prompt_disconnect_title)
            .setMessage(R.string.prompt_disconnect_msg)
            .setPositiveButton(R.string.btn_disconnect) { _, _ -> performDisconnect(toggle) }
            .setNegativeButton(R.string.btn_cancel) { _, _ -> toggle.setCheckedInternal(true) }
            .setOnCancelListener { toggle.setCheckedInternal(true) }
            .setOnDismissListener { isDisconnectConfirmationShown = false }
            .show()
    }

    private fun handleCentralPowerClick() {
        val toggle = binding?.tunnelSwitch ?: return
        setTunnelState(toggle, !toggle.isChecked)
    }

    private fun connectWithDualAttempt() {
        // Any earlier attempt sequence is cancelled so only one sequence runs at a time.
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            isConnectingInProcess = true
            try {
                // Attempt 1
                connectWithActiveProtocol()
                delay(1500)

                // Check whether any tunnel came up or the Clash service is running
                if (userWantsConnect) {
                    val tunnels = Application.tunnelManager.getTunnels()
                    val hasUpTunnel = tunnels.any { it.state == org.amnezia.awg.backend.Tunnel.State.UP }
                    val isXrayRunning = isServiceRunning(org.amnezia.awg.backend.ClashService::class.java)

                    if (!hasUpTunnel && !isXrayRunning && userWantsConnect) {
                        Log.w("TunnelList", "Connection attempt 1 did not reach UP state. Retrying kickstart attempt 2...")
                        // The half-started state is torn down before the second attempt, with a
                        // short pause between them.
                        disconnectAll()
                        delay(600)

                        // Attempt 2
                        if (userWantsConnect) {
                            connectWithActiveProtocol()
                            delay(1500)

                            if (userWantsConnect) {
                                val tunnels2 = Application.tunnelManager.getTunnels()
                                val hasUpTunnel2 = tunnels2.any { it.state == org.amnezia.awg.backend.Tunnel.State.UP }
                                val isXrayRunning2 = isServiceRunning(org.amnezia.awg.backend.ClashService::class.java)

                                if (!hasUpTunnel2 && !isXrayRunning2 && userWantsConnect) {
                                    Log.e("TunnelList", "Connection attempt 2 failed to establish. Syncing breaker state to DOWN.")
                                    // After two failures the intent is cleared and saved, so the
                                    // tunnel is not treated as wanted on the next load.
                                    userWantsConnect = false
                                    savePersistentData()
                                    binding?.tunnelSwitch?.setCheckedInternal(false)
                                    updateBreakerState(org.amnezia.awg.backend.Tunnel.State.DOWN)
                                }
                            }
                        }
                    }
                }
            } finally {
                // This runs on cancellation too, so the in-progress flag never stays set.
                isConnectingInProcess = false
            }
        }
    }

    companion object

}

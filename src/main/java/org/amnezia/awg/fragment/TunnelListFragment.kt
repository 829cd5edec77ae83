package org.amnezia.awg.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.worker.RemoteKeyUpdateManager

class TunnelListFragment : Fragment() {
    companion object {
        /**
         * 5 × 60,000 ms = 300,000 ms, which is five minutes.
         */
        private const val SIGNAL_REFRESH_INTERVAL_MS = 5 * 60_000L
        private val EMERGENCY_SIGNAL_TYPES = setOf("emergency_banner", "acknowledgement_modal", "forced_read", "government_blocking")
    }

    // --- FLAGS & TIMERS ---
    private var isDisconnecting = false
    private var timerActive = false
    private var usedSeconds = 0
    private var isConnectingInProcess = false
    private var lastKnownState: Tunnel.State? = null
    private var shieldRimAnimator: ValueAnimator? = null
    private var isDisconnectConfirmationShown = false
    private var hasActiveTariff = false
    private var isGuestMode = true

    private var lastAmneziaRx = 0L
    private var lastAmneziaTx = 0L
    private var lastClashRx = 0L
    private var lastClashTx = 0L

    private var lastConnectivityCheckTime = 0L
    private var failedConnectivityChecks = 0
    private var isConnectivityDialogShown = false
    private var isSessionExpiredDialogShown = false
    private var lastServiceCheckTime = 0L
    private var lastSignalRefreshTime = 0L
    private var isKeyUpdateDialogShown = false

    private var userToken: String? = null

    private var fallbackJob: kotlinx.coroutines.Job? = null
    private var connectionJob: Job? = null
    private var disconnectJob: Job? = null
    private var redModeTransitionJob: Job? = null
    private var connectionGeneration = 0L

    private var isRedModeActive = false
    private var isSyncingRedModeSwitch = false
    private var userWantsConnect = false
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    private var geoIpChecked = false
    private var userCountry: String? = null
    private var userName: String = "guest"

    private var binding: TunnelListFragmentBinding? = null
    private var displayedSignalId: String? = null
    private var backgroundDrawable: AnimatedGradientDrawable? = null

    private fun isRestrictedRegion(country: String?): Boolean {
        // A null country, or a null result, counts as not restricted, since only an exact true
        // passes.
        return country?.let(CountryDetector::isRestrictedRegion) == true
    }

    private fun isStrictRestrictionCountry(country: String?): Boolean {
        // Locale.ROOT keeps case conversion independent of the device locale, so "ru" matches
        // "RU". A null country gives null, which is not in the set.
        return country?.uppercase(Locale.ROOT) in setOf("RU", "IR", "CN")
    }

    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }

    private var currentMode = Mode.FAST
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true

    private var selectedCountry = "FR"
    private var selectedRussiaTunnelName = "russia_moscow"

    // Serializes backend start/stop commands
    private val backendCommandMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * The connect attempt runs only if the user granted permission and still wants to connect. The
     * early return skips the reset below, which otherwise clears the intent, persists it, unchecks
     * the switch and shows the breaker as DOWN.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && userWantsConnect) {
                connectWithDualAttempt()
                return@registerForActivityResult
            }
            userWantsConnect = false
            savePersistentData()
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
        }

    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "org.amnezia.awg.ACTION_GET_STATS" -> {
                    // A missing extra reads as 0 for that counter.
                    val rx = intent.getLongExtra("rx", 0L)
                    val tx = intent.getLongExtra("tx", 0L)
                    updateClashStats(rx, tx)
                }
                "STOPPED" -> Unit
            }
        }
    }

    private val signalsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "signals") {
            lifecycleScope.launch {
                showPendingSignals()
            }
        }
    }

    private val remoteConfigPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "KEY_UPDATE_PENDING") {
            lifecycleScope.launch(Dispatchers.Main) {
                checkPendingKeyUpdate()
            }
        }
    }

    private fun setupBackground() {
        backgroundDrawable = AnimatedGradientDrawable()
        binding?.backgroundView?.background = backgroundDrawable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The parent is passed only for layout params. The fragment manager attaches the returned
        // root itself.
        binding = TunnelListFragmentBinding.inflate(inflater, container, false).apply {
            fragment = this@TunnelListFragment
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPersistentData()
        setupBackground()
        setupListeners()
        setupModeSwipes()
        setupProtocolToggleGroup()
        updateModeUI()
        updateUserInfoUI()

        // Uses the view lifecycle scope, so collection stops when the view is destroyed even
        // though the fragment may outlive it.
        viewLifecycleOwner.lifecycleScope.launch {
            XTeleportSession.manager.state.collect(viewLifecycleOwner.createSessionStateCollector())
        }

        // Refresh the mode UI if country metadata was migrated
        lifecycleScope.launch {
            val result = RemoteKeyUpdateManager.migrateCountryMetadataIfNeeded(requireContext())
            // Refresh only when migration succeeded and reported a change (true). isAdded guards
            // against a result that arrives after the fragment has detached.
            if (result.isSuccess && result.getOrNull() == true && isAdded) {
                updateModeUI()
            }
        }
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // A missing key counts as a first run. The flag is cleared before the dialog appears, so
        // the prompt shows once even if it is dismissed or never answered.
        if (prefs.getBoolean("is_first_run", true)) {
            prefs.edit().putBoolean("is_first_run", false).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.first_run_reg_title)
                .setMessage(R.string.first_run_reg_msg)
                .setPositiveButton(R.string.first_run_reg_btn_yes) { _, _ ->
                    AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
                }
                .setNegativeButton(R.string.first_run_reg_btn_no, null)
                .setNeutralButton(R.string.first_run_reg_btn_login) { _, _ ->
                    AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
                }
                .show()
        }
    }

}

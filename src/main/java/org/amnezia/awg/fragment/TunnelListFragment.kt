/*
 * Drives the main connection screen: it keeps the user's wish to connect, the display mode, the
 * protocol, the config slot indexes, the fallback and red-mode flags, and a connection generation
 * counter, and stores them all in shared preferences. It starts and stops two backends: T1 brings
 * tunnels from the tunnel manager up or down, and T2 sends START and STOP commands to
 * ClashService. Every connect or disconnect raises the generation number, and each asynchronous
 * step checks it again, so work from a superseded command stops by itself. onViewCreated loads the
 * stored state and wires the views. onResume registers the listeners and the receiver, reconciles
 * the switch with what is really running, and starts a one-second loop that onPause ends.
 * updateModeUI and updateBreakerState redraw the screen from the fields after almost every change.
 */
package org.amnezia.awg.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.ConnectionRecoveryReceiver
import org.amnezia.awg.R
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.UserDataState
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.model.setStateAsync
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.ConnectionOperationLock
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.util.country.CountryDetector
import org.amnezia.awg.widget.HorizontalSwipeLayout
import org.amnezia.awg.widget.ToggleSwitch
import org.amnezia.awg.worker.RemoteKeyCountryGroup
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalSyncWorker

/**
 * Single-screen controller, so most members read and write the shared fields below and none of
 * them are thread-confined beyond running on the main dispatcher of lifecycleScope unless they
 * switch to IO explicitly.
 */
class TunnelListFragment : Fragment() {
    companion object {
        /**
         * 5 * 60_000 = 300000 ms; step 8 of the main loop refreshes signals once this much time
         * has passed since lastSignalRefreshTime.
         */
        private const val SIGNAL_REFRESH_INTERVAL_MS = 5 * 60_000L
        /**
         * showNextSignal treats an alert as an emergency when its type is in this set; an alert
         * whose forced_read flag is set also counts, whatever its type.
         */
        private val EMERGENCY_SIGNAL_TYPES = setOf("emergency_banner", "acknowledgement_modal", "forced_read", "government_blocking")
        /**
         * One preference file holds nearly all persisted state; the main loop rereads
         * user_wants_connect from it every second, so any component that writes there steers this
         * screen.
         */
        private const val PREFS_NAME = "xteleport_prefs"
        /**
         * Daily usage counter; loadPersistentData sets it to 0 whenever the stored last_date
         * differs from today, and the main loop copies it into usedSeconds on every tick.
         */
        private const val KEY_USED_SECONDS = "used_seconds"
    }

    // --- FLAGS & TIMERS ---
    private var isDisconnecting = false

    /**
     * Set in onResume and cleared in onPause; it is the while condition of the main loop, so the
     * loop ends at its next one-second check after a pause.
     */
    private var timerActive = false

    /**
     * Seconds used today, as read from KEY_USED_SECONDS; compared with DailyTimeLimit in
     * setTunnelState, startFallbackMonitoring and updateDailyLimitStatus.
     */
    private var usedSeconds = 0

    /**
     * Written only by whileConnecting; while true, main-loop step 4 will not report an idle
     * backend as a drop, which covers the pauses between stop and start.
     */
    private var isConnectingInProcess = false

    /**
     * The last state passed to updateBreakerState, i.e. what the UI shows, not a backend query; it
     * is used to detect an UP to DOWN drop and inside isConnectionActuallyActive.
     */
    private var lastKnownState: Tunnel.State? = null

    private var shieldRimAnimator: ValueAnimator? = null

    /**
     * Prevents a second disconnect confirmation from stacking on the first; the dialog's dismiss
     * listener clears it on every exit path.
     */
    private var isDisconnectConfirmationShown = false

    /**
     * Mirror of the hasUnlimitedXpn preference; it is reread after entitlements are saved and
     * decides the daily limit and access to red mode.
     */
    private var hasActiveTariff = false

    /**
     * Loaded from is_guest; guests cannot enter HARD mode or red mode, and they get login and
     * register buttons in place of wallet and logout.
     */
    private var isGuestMode = true

    private var lastAmneziaRx = 0L

    private var lastAmneziaTx = 0L

    private var lastClashRx = 0L

    private var lastClashTx = 0L

    /**
     * Timestamp of the last connectivity check; main-loop step 6 runs a check only when more than
     * 10000 ms have passed since this value.
     */
    private var lastConnectivityCheckTime = 0L

    /**
     * Consecutive failed connectivity checks; reset to 0 on a success and incremented on the main
     * thread before ConnectivityFallbackAction runs.
     */
    private var failedConnectivityChecks = 0

    /**
     * Keeps showConnectivityIssueDialog to one dialog at a time; each button and the dismiss
     * listener clear it.
     */
    private var isConnectivityDialogShown = false

    /**
     * Guards handleSessionExpired against repeated dialogs; onAuthSuccess clears it, and
     * dismissing the dialog leaves it set while the session state is still SessionExpired.
     */
    internal var isSessionExpiredDialogShown = false

    /**
     * runServiceCheckers ignores calls within 8000 ms of this time, and main-loop step 7 calls it
     * again once 15000 ms have passed.
     */
    private var lastServiceCheckTime = 0L

    /**
     * Set before each signal request, so a failed request also waits the full
     * SIGNAL_REFRESH_INTERVAL_MS before the loop retries.
     */
    private var lastSignalRefreshTime = 0L

    /**
     * Set while the remote key update dialog is visible so that onResume and the preference
     * listener cannot open a second copy.
     */
    private var isKeyUpdateDialogShown = false

    /**
     * Cached session token used for signal refresh and acknowledgement; logout and
     * handleSessionExpired set it to null, whereas getUserToken asks the session directly.
     */
    internal var userToken: String? = null

    /**
     * The delayed check launched by startFallbackMonitoring; each new start cancels the previous
     * one, as do performDisconnect and onPause.
     */
    private var fallbackJob: Job? = null

    /**
     * Holds the dual-attempt connect or the protocol-toggle restart; it is cancelled before being
     * replaced, so only one connect sequence runs from these paths.
     */
    private var connectionJob: Job? = null

    /**
     * The coroutine returned by the last disconnectAll; it is returned again to callers while
     * isDisconnecting is still true.
     */
    private var disconnectJob: Job? = null

    /**
     * The red-mode activate or deactivate sequence; a new transition, deactivateRedMode and
     * performDisconnect all cancel it.
     */
    private var redModeTransitionJob: Job? = null

    /**
     * Command counter that only grows; nextConnectionGeneration and disconnectAll both add one and
     * commit it, and isConnectionCommandCurrent rejects any step that holds an older number.
     */
    private var connectionGeneration = 0L

    /**
     * When true, connects use the Russia tunnel or the fixed Russia Clash asset instead of the
     * indexed slots, and the server name shows RU.
     */
    internal var isRedModeActive = false

    /**
     * Set only while syncInlineRedModeSwitch moves the inline switch programmatically, so its
     * change listener ignores that move.
     */
    private var isSyncingRedModeSwitch = false

    /**
     * The user's intent to be connected; the main loop overwrites it from preferences every tick,
     * so a change here must be saved or it is lost within a second.
     */
    internal var userWantsConnect = false

    /**
     * Zero-based T1 slot; connectAmnezia uses tunnel name client{index+1}, so index 0 selects
     * client1.
     */
    private var fastConfigIndex = 0

    /**
     * Zero-based T2 slot; startClash asks for asset config{index+1}.yaml, so index 2 selects
     * config3.yaml.
     */
    private var hardConfigIndex = 0

    /**
     * Derived from userCountry on load; while false, onResume launches detectCountry again.
     */
    private var geoIpChecked = false

    /**
     * Detected country code; an RU value changes which checker and semaphore widgets are shown
     * while disconnected.
     */
    private var userCountry: String? = null

    internal var userName: String = "guest"

    internal var binding: TunnelListFragmentBinding? = null

    /**
     * Id of the emergency signal whose dialog is open; showNextSignal returns at once while it is
     * non-null, so only one such dialog is ever shown.
     */
    private var displayedSignalId: String? = null

    /**
     * Animated screen background; onResume starts it and onPause stops it.
     */
    private var backgroundDrawable: AnimatedGradientDrawable? = null

    private fun isRestrictedRegion(country: String?): Boolean {
        return country?.let(CountryDetector::isRestrictedRegion) == true
    }

    /**
     * Case-insensitive test against three codes; a null country gives false because null is not in
     * the set.
     */
    private fun isStrictRestrictionCountry(country: String?): Boolean {
        return country?.uppercase(Locale.ROOT) in setOf("RU", "IR", "CN")
    }

    /**
     * Display modes: FAST hides server choice and protocol controls; HARD exposes them and is
     * refused to guests by selectDisplayMode.
     */
    enum class Mode { FAST, HARD }

    /**
     * Backend choice: T1 brings tunnels up through the tunnel manager, and T2 starts ClashService
     * with a YAML asset.
     */
    enum class Protocol { T1, T2 }

    private var currentMode = Mode.FAST

    private var activeProtocol = Protocol.T1

    /**
     * True means connects rotate through all slots of the active protocol; false pins them to
     * slots of selectedCountry; FAST mode always forces it back to true.
     */
    internal var isFallbackEnabled = true

    /**
     * Two-letter code chosen in the server picker; applySelectedCountry may replace it with the
     * first offered country, or with null when none are offered.
     */
    private var selectedCountry: String? = "FR"

    /**
     * Tunnel used by connectAmnezia while red mode is active; rotateConnection replaces it with
     * another russia_ tunnel.
     */
    private var selectedRussiaTunnelName = "russia_moscow"

    // Serializes backend start/stop commands
    private val backendCommandMutex = Mutex()

    /**
     * Receives the result of the system VPN consent screen; the connect goes ahead only if consent
     * was granted and the user still wants it, otherwise the intent, switch and breaker are rolled
     * back.
     */
    internal val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && userWantsConnect) {
                connectWithDualAttempt()
                return@registerForActivityResult
            }
            // Refused or abandoned consent: the intent is cleared and saved first, so the main
            // loop will not try to reconnect.
            userWantsConnect = false
            savePersistentData()
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
        }

    /**
     * Registered in onResume as not exported and unregistered in onPause; the isAdded check drops
     * broadcasts that arrive while detached.
     */
    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isAdded) return
            when (intent?.action) {
                "org.amnezia.awg.ACTION_GET_STATS" -> {
                    // Missing extras read as 0, so a bare broadcast shows "0 B" for both
                    // directions.
                    val rx = intent.getLongExtra("rx", 0L)
                    val tx = intent.getLongExtra("tx", 0L)
                    updateClashStats(rx, tx)
                }
                "STOPPED" -> Unit
                // The coordinator rewrote the protocol and indexes; reload them before they are
                // saved back.
                ConnectionRecoveryReceiver.ACTION_FAILOVER_APPLIED -> {
                    loadPersistentData()
                    updateModeUI()
                }
            }
        }
    }

    /**
     * Listens on the xteleport_signals file only for the key "signals" and hands the update to
     * SignalsPreferenceUpdate in a new coroutine.
     */
    private val signalsPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "signals") {
            lifecycleScope.launch {
                SignalsPreferenceUpdate(this@TunnelListFragment).run(this)
            }
        }
    }

    /**
     * Fires on KEY_UPDATE_PENDING in the remote_config file and runs RemoteConfigUpdateTask on the
     * main dispatcher.
     */
    private val remoteConfigPreferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "KEY_UPDATE_PENDING") {
            lifecycleScope.launch(Dispatchers.Main) {
                RemoteConfigUpdateTask(this@TunnelListFragment).run(this)
            }
        }
    }

    /**
     * Called from onViewCreated before any redraw, so onResume's start call finds a drawable in
     * place.
     */
    private fun setupBackground() {
        backgroundDrawable = AnimatedGradientDrawable()
        binding?.backgroundView?.background = backgroundDrawable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout binding receives a reference to this fragment before the view is returned.
        binding = TunnelListFragmentBinding.inflate(inflater, container, false).apply {
            fragment = this@TunnelListFragment
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored state must be loaded first, because every setup and redraw call below reads
        // the fields it fills.
        loadPersistentData()
        setupBackground()
        setupListeners()
        setupModeSwipes()
        setupProtocolToggleGroup()
        updateModeUI()
        updateUserInfoUI()

        // Collected in the view lifecycle scope, so collection stops when the view is destroyed
        // even though the fragment lives on.
        viewLifecycleOwner.lifecycleScope.launch {
            XTeleportSession.manager.state.collect(SessionStateCollector(this@TunnelListFragment))
        }

        // Refresh the mode UI if country metadata was migrated
        lifecycleScope.launch {
            // Once the migration reports that it changed something, the mode UI is redrawn, but
            // only if the fragment is still attached by then.
            val result = RemoteKeyUpdateManager.migrateCountryMetadataIfNeeded(requireContext())
            if (result.isSuccess && result.getOrNull() == true && isAdded) {
                updateModeUI()
            }
        }
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The flag is written before the dialog is shown, so the first-run prompt appears once
        // even if the user simply dismisses it.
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

    /**
     * Wires every static control; the fallback switch listener set here is later detached and
     * reattached by updateModeUI around each programmatic update.
     */
    private fun setupListeners() {
        binding?.btnModeStandard?.setOnClickListener { selectDisplayMode(Mode.FAST) }
        binding?.btnModePro?.setOnClickListener { selectDisplayMode(Mode.HARD) }
        binding?.btnLangSelector?.setOnClickListener { showLanguagePicker() }

        binding?.tvMarqueeStatus?.setOnClickListener { showAllActiveSignals() }
        binding?.breakerContainer?.setOnClickListener { handleCentralPowerClick() }

        // Guests open the auth dialog with false, the same argument the first-run login button
        // uses; signed-in users get billing.
        binding?.btnLeftAction?.setOnClickListener {
            if (isGuestMode) AuthDialogFragment.newInstance(false)
                .show(childFragmentManager, "auth")
            else BillingDialogFragment().show(childFragmentManager, "billing")
        }

        // Guests open the auth dialog with true; signed-in users must confirm before logout runs.
        binding?.btnRightAction?.setOnClickListener {
            if (isGuestMode) AuthDialogFragment.newInstance(true)
                .show(childFragmentManager, "auth")
            else MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.logout_confirm_title)
                .setMessage(R.string.logout_confirm_msg)
                .setPositiveButton(R.string.yes) { _, _ -> logout() }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        binding?.btnAppSettings?.setOnClickListener {
            XTeleportSettingsDialogFragment().show(childFragmentManager, "xteleport_settings")
        }

        binding?.btnChangeServerLink?.setOnClickListener { showServerPickerDialog() }
        binding?.btnNothingWorks?.setOnClickListener { handleNothingWorksClicked() }
        binding?.btnSupport?.setOnClickListener {
            SupportTicketDialogFragment().show(
                childFragmentManager,
                "support"
            )
        }

        binding?.navEsim?.setOnClickListener {
            EsimDialogFragment().show(
                childFragmentManager,
                "esim"
            )
        }
        binding?.navXgps?.setOnClickListener {
            XGpsDialogFragment().show(
                childFragmentManager,
                "xgps"
            )
        }
        binding?.navRemoteBrowser?.setOnClickListener {
            RemoteBrowserDialogFragment().show(
                childFragmentManager,
                "browser"
            )
        }

        binding?.btnRedMode?.setOnClickListener { showRedModeDialog() }
        // Checking the inline switch only opens the red-mode dialog; the refusal paths of that
        // dialog resync the switch back off, and unchecking it deactivates red mode.
        binding?.switchRedModeInline?.setOnCheckedChangeListener { _, isChecked ->
            if (isSyncingRedModeSwitch) return@setOnCheckedChangeListener
            if (isChecked) showRedModeDialog() else deactivateRedMode()
        }
        binding?.serverDropdownTrigger?.setOnClickListener { showServerPickerDialog() }
        binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked ->
            handleFallbackChanged(isChecked)
        }
        binding?.btnExitRedAlert?.setOnClickListener { deactivateRedMode() }

        // Seven taps within 2 s of each other open the log viewer
        var clickCount = 0
        var lastClickTime = 0L
        binding?.llCensorshipSemaphore?.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime > 2000) clickCount = 1 else clickCount++
            lastClickTime = currentTime
            if (clickCount >= 7) {
                clickCount = 0
                val intent = Intent(requireContext(), LogViewerActivity::class.java)
                intent.putExtra("log_mode", "zap")
                startActivity(intent)
            }
        }
    }

    /**
     * Swiping left selects HARD and swiping right selects FAST, through the same guard the mode
     * buttons use.
     */
    private fun setupModeSwipes() {
        binding?.mainContainer?.setOnSwipe { direction ->
            when (direction) {
                HorizontalSwipeLayout.Direction.LEFT -> selectDisplayMode(Mode.HARD)
                HorizontalSwipeLayout.Direction.RIGHT -> selectDisplayMode(Mode.FAST)
            }
        }
    }

    /**
     * The mode buttons are redrawn on the refused or unchanged paths because the tapped toggle may
     * already show itself as checked.
     */
    private fun selectDisplayMode(mode: Mode) {
        if (mode == Mode.HARD && isGuestMode) {
            Toast.makeText(context, R.string.extended_mode_registered_only, Toast.LENGTH_LONG).show()
            updateModeButtons()
            return
        }

        if (currentMode != mode) {
            switchMode(mode)
        } else {
            updateModeButtons()
        }
    }

    /**
     * Looks only at the first locale of the resource configuration; the result picks T2 by default
     * and shows the red-mode controls.
     */
    private fun isRussianLocale(): Boolean =
        resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    /**
     * Any two-character value is uppercased without further checks, a few full English names are
     * mapped, and anything else, including null or blank, becomes "FR"; for example "de" gives
     * "DE" and "Germany" gives "FR".
     */
    private fun normalizeCountryCode(value: String?): String {
        val raw = value.orEmpty().trim()
        if (raw.length == 2) return raw.uppercase(Locale.ROOT)
        return when (raw.lowercase(Locale.ROOT)) {
            "russia" -> "RU"
            "kazakhstan" -> "KZ"
            "azerbaijan" -> "AZ"
            "united states", "usa" -> "US"
            "france" -> "FR"
            else -> "FR"
        }
    }

    /**
     * One listener serves both protocol buttons and is ignored while red mode is active.
     */
    private fun setupProtocolToggleGroup() {
        val clickListener = View.OnClickListener { view ->
            if (isRedModeActive) return@OnClickListener // Блокируем при RED MODE

            // The reconnect decision is taken before any field changes, so it reflects the state
            // at the moment of the tap.
            val shouldRestartAfterSwitch = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
                userWantsConnect = userWantsConnect,
                switchChecked = binding?.tunnelSwitch?.isChecked == true,
                connectionActuallyActive = isConnectionActuallyActive()
            )

            // Any other view id keeps the current protocol, which leads into the same-protocol
            // branch below.
            val targetProtocol = when (view.id) {
                R.id.btn_fast_mode -> Protocol.T1
                R.id.btn_hard_mode -> Protocol.T2
                else -> activeProtocol
            }

            // Moving to the other protocol picks a random slot; tapping the current one advances
            // by one with wraparound, e.g. index 2 of 3 slots gives (2+1)%3 = 0. With fallback
            // off, a slot of the selected country is chosen instead.
            if (targetProtocol != activeProtocol) {
                activeProtocol = targetProtocol
                if (targetProtocol == Protocol.T1) {
                    if (isFallbackEnabled) fastConfigIndex = (0 until fastConfigCount()).random() else applySelectedCountry()
                } else {
                    if (isFallbackEnabled) hardConfigIndex = (0 until hardConfigCount()).random() else applySelectedCountry()
                }
            } else {
                if (activeProtocol == Protocol.T1) {
                    if (isFallbackEnabled) fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount() else applySelectedCountry()
                } else {
                    if (isFallbackEnabled) hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount() else applySelectedCountry()
                }
            }

            savePersistentData()

            // Restarts through ProtocolToggleClick inside whileConnecting when the policy allows
            // it; otherwise the tap also drops the connection intent and shows the disconnected
            // state.
            if (shouldRestartAfterSwitch) {
                connectionJob?.cancel()
                connectionJob = lifecycleScope.launch {
                    // The main loop must not take the pause between stop and start for a drop.
                    whileConnecting { ProtocolToggleClick(this@TunnelListFragment).run(this) }
                }
            } else {
                userWantsConnect = false
                binding?.tunnelSwitch?.setCheckedInternal(false)
                updateBreakerState(Tunnel.State.DOWN)
                savePersistentData()
            }
            updateModeUI()
        }

        binding?.btnFastMode?.setOnClickListener(clickListener)
        binding?.btnHardMode?.setOnClickListener(clickListener)
    }

    /**
     * Slot counts come from the remote key store, so they can change after a key update;
     * loadPersistentData clamps the stored indexes against them.
     */
    private fun fastConfigCount(): Int =
        RemoteKeyUpdateManager.availableT1SlotCount(requireContext())

    private fun hardConfigCount(): Int =
        RemoteKeyUpdateManager.availableT2SlotCount(requireContext())

    /**
     * Rereads every persisted field into memory and also performs the daily usage reset, so
     * callers such as setTunnelState call it to pick up changes written elsewhere.
     */
    private fun loadPersistentData() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The date is formatted as yyyy-MM-dd in the device time zone; a new day resets the usage
        // counter and stores the new date.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastDate = prefs.getString("last_date", "")
        if (lastDate != currentDate) {
            // apply() updates the in-memory preferences at once, so the read of KEY_USED_SECONDS
            // further down already returns 0 on a new day.
            prefs.edit().putInt(KEY_USED_SECONDS, 0).putString("last_date", currentDate).apply()
        }
        isGuestMode = prefs.getBoolean("is_guest", true)
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)
        userName = prefs.getString("user_name", "guest") ?: "guest"
        userToken = XTeleportSession.manager.currentToken()

        currentMode = Mode.valueOf(prefs.getString("current_mode", "FAST") ?: "FAST")
        // AMNEZIA or T1 map to T1 and XRAY or T2 map to T2; any other value, including no value,
        // gives T1.
        activeProtocol = when (prefs.getString("active_protocol", null)) {
            "AMNEZIA", "T1" -> Protocol.T1
            "XRAY", "T2" -> Protocol.T2
            else -> Protocol.T1
        }
        hardConfigIndex = prefs.getInt("hard_index", 0)
        fastConfigIndex = prefs.getInt("fast_index", 0)
        // Clamps stored indexes to the current slot counts; for example a stored hard_index of 5
        // with 3 slots becomes 2.
        hardConfigIndex = hardConfigIndex.coerceIn(0, hardConfigCount() - 1)
        fastConfigIndex = fastConfigIndex.coerceIn(0, fastConfigCount() - 1)

        // First launch only: the flag is set, the intent becomes connect, and the protocol follows
        // the locale (T2 for Russian) with a random slot, written at once so the next load sees
        // the same choice.
        val isFirstRunDone = prefs.getBoolean("is_first_run_done", false)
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
            // After the first launch the intent simply comes from storage.
            userWantsConnect = prefs.getBoolean("user_wants_connect", false)
        }

        connectionGeneration = prefs.getLong("connection_generation", 0L)
        usedSeconds = prefs.getInt(KEY_USED_SECONDS, 0)
        userCountry = prefs.getString("user_country", null)
        geoIpChecked = userCountry != null
        isFallbackEnabled = prefs.getBoolean("is_fallback_enabled", true)
        // Normalised on every load, so a stored full country name becomes a code the pickers can
        // match.
        selectedCountry = normalizeCountryCode(prefs.getString("selected_country", "FR"))
        // The selected_remote_key entry is removed on every load.
        prefs.edit().remove("selected_remote_key").apply()

        // Red mode survives restarts; connects made after a reload keep using the Russia tunnel
        // until it is turned off.
        isRedModeActive = prefs.getBoolean("is_red_mode_active", false)
        selectedRussiaTunnelName = prefs.getString("selected_russia_tunnel_name", "russia_moscow") ?: "russia_moscow"
    }

    /**
     * Writes the connection-related fields with apply(), which is asynchronous;
     * persistConnectionCommandSynchronously is the path that commits the intent and generation
     * synchronously.
     */
    private fun savePersistentData() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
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

    /**
     * Entry point for the switch: false asks for confirmation instead of disconnecting, and true
     * on an already-wanted checked switch is a no-op.
     */
    fun setTunnelState(view: ToggleSwitch? = null, checked: Boolean) {
        val toggle = view ?: binding?.tunnelSwitch ?: return

        if (!checked) {
            showDisconnectConfirmation(toggle)
            return
        }

        if (userWantsConnect && toggle.isChecked) {
            return
        }

        // Reloaded before the limit check so that usage, tariff and guest state written elsewhere
        // are current; a limit of -1 means unlimited, and a limit of 1800 with 1800 s used is
        // refused.
        loadPersistentData()
        val dailyLimitSeconds = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        if (dailyLimitSeconds != -1 && usedSeconds >= dailyLimitSeconds) {
            Toast.makeText(context, "Daily time limit reached.", Toast.LENGTH_LONG).show()
            toggle.setCheckedInternal(false)
            return
        }

        // If isRedModeActive, respect it. Otherwise apply default rotation logic based on mode.
        if (!isRedModeActive) {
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

        // The intent is saved before the consent screen, so the launcher callback sees
        // userWantsConnect true; the switch and breaker show UP before any backend runs, and a
        // failed dual attempt rolls them back.
        userWantsConnect = true
        savePersistentData()
        toggle.setCheckedInternal(true)
        updateBreakerState(Tunnel.State.UP)
        startShieldPulseAnimation()
        // VpnService.prepare returns null when consent has already been given, in which case the
        // connect starts straight away.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            connectWithDualAttempt()
        }
    }

    /**
     * Every dialog path except Disconnect puts the switch back on; after Disconnect the switch
     * also stays on until disconnectAll confirms that everything is down.
     */
    private fun showDisconnectConfirmation(toggle: ToggleSwitch) {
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

    /**
     * The breaker simply inverts the switch through setTunnelState, so turning off still goes
     * through the confirmation dialog.
     */
    private fun handleCentralPowerClick() {
        val toggle = binding?.tunnelSwitch ?: return
        setTunnelState(toggle, !toggle.isChecked)
    }

    /**
     * Attempt, wait 1500 ms, check for any UP tunnel or a running ClashService; if neither, tear
     * down, wait 600 ms and try once more, then give up and show DOWN. The whole sequence runs
     * inside whileConnecting so the main loop ignores the gaps.
     */
    private fun connectWithDualAttempt() {
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            whileConnecting {
                // Attempt 1
                connectWithActiveProtocol()
                delay(1500)

                // Check whether any tunnel came up or the Clash service is running
                if (userWantsConnect) {
                    val tunnels = Application.getTunnelManager().getTunnels()
                    val hasUpTunnel = tunnels.any { it.state == Tunnel.State.UP }
                    val isXrayRunning = isServiceRunning(ClashService::class.java)

                    // userWantsConnect is checked again after every delay, so a manual disconnect
                    // during the attempts stops the retry chain.
                    if (!hasUpTunnel && !isXrayRunning && userWantsConnect) {
                        Log.w("TunnelList", "Connection attempt 1 did not reach UP state. Retrying kickstart attempt 2...")
                        disconnectAll()
                        delay(600)

                        // Attempt 2
                        if (userWantsConnect) {
                            connectWithActiveProtocol()
                            delay(1500)

                            if (userWantsConnect) {
                                val tunnelsAfterRetry = Application.getTunnelManager().getTunnels()
                                val hasUpTunnelAfterRetry = tunnelsAfterRetry.any { it.state == Tunnel.State.UP }
                                val isXrayRunningAfterRetry = isServiceRunning(ClashService::class.java)

                                if (!hasUpTunnelAfterRetry && !isXrayRunningAfterRetry && userWantsConnect) {
                                    Log.e("TunnelList", "Connection attempt 2 failed to establish. Syncing breaker state to DOWN.")
                                    // Final failure: the intent is cleared and saved so that the
                                    // main loop and a later onResume do not reconnect on their
                                    // own.
                                    userWantsConnect = false
                                    savePersistentData()
                                    binding?.tunnelSwitch?.setCheckedInternal(false)
                                    updateBreakerState(Tunnel.State.DOWN)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The intent is cleared first, so any connect step still pending fails
     * isConnectionCommandCurrent; the switch is held on and only disconnectAll's finally turns it
     * off once all backends are confirmed down.
     */
    internal fun performDisconnect(toggle: ToggleSwitch) {
        userWantsConnect = false
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        connectionJob?.cancel()
        connectionJob = null
        isConnectingInProcess = false
        toggle.setCheckedInternal(true)
        disconnectAll()
    }

    /**
     * Every call takes a new generation, so an earlier connect still in flight is superseded; T1
     * work runs in its own coroutine and T2 work runs synchronously.
     */
    internal fun connectWithActiveProtocol() {
        if (!userWantsConnect) return

        val generation = nextConnectionGeneration()

        if (activeProtocol == Protocol.T1) {
            lifecycleScope.launch {
                if (!isConnectionCommandCurrent(generation)) return@launch
                // If any tunnel is already UP, T1 does nothing, which makes a repeated connect
                // request harmless while a tunnel is running.
                val activeTunnel = Application.getTunnelManager().getTunnels()
                    .firstOrNull { it.state == Tunnel.State.UP }
                if (activeTunnel != null) {
                    Log.d("TunnelList", "Amnezia is already connected, skipping connectAmnezia")
                    return@launch
                }
                if (!isConnectionCommandCurrent(generation)) return@launch
                connectAmnezia(generation)
                // Fallback monitoring starts only if this command is still current after
                // connectAmnezia returns.
                if (isConnectionCommandCurrent(generation)) startFallbackMonitoring()
            }
        } else {
            // The T2 path skips the start when ClashService already appears among the running
            // services.
            if (isConnectionCommandCurrent(generation)) {
                if (isServiceRunning(ClashService::class.java)) {
                    Log.d("TunnelList", "Clash is already running, skipping startClash")
                    return
                }
                startClash(generation)
                startFallbackMonitoring()
            }
        }
    }

    /**
     * Runs under backendCommandMutex and rechecks the generation before and after each step, so a
     * disconnect that arrives in between wins.
     */
    private suspend fun connectAmnezia(generation: Long) {
        try {
            backendCommandMutex.withLock {
                if (!isConnectionCommandCurrent(generation)) return

                val tunnelManager = Application.getTunnelManager()
                val tunnels = tunnelManager.getTunnels()

                // Red mode uses selectedRussiaTunnelName; otherwise the slot name, e.g.
                // fastConfigIndex 2 gives client3; a missing name falls back to client1, and if
                // that is missing too nothing is started.
                val tunnel = if (isRedModeActive) {
                    tunnels[selectedRussiaTunnelName ?: "russia_moscow"]
                } else {
                    tunnels["client${fastConfigIndex + 1}"]
                } ?: tunnels["client1"]
                if (!isConnectionCommandCurrent(generation)) return

                binding?.tunnel = tunnel
                tunnel?.setStateAsync(Tunnel.State.UP)
                // A newer command took over while the start was pending, so every UP tunnel is
                // stopped again to avoid leaving a stale tunnel running.
                if (!isConnectionCommandCurrent(generation)) {
                    // A newer command took over meanwhile; bring running tunnels back down
                    withContext(Dispatchers.IO) {
                        Application.getTunnelManager().getTunnels()
                            .filter { it.state == Tunnel.State.UP }
                            .forEach { it.setStateAsync(Tunnel.State.DOWN) }
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is logged and rethrown so that the coroutine really ends.
            Log.i("TunnelList", "Amnezia connect cancelled generation=$generation reason=${cancelled.message ?: "no reason"}")
            throw cancelled
        } catch (e: Exception) {
            Log.e("TunnelList", "Amnezia connection failed generation=$generation", e)
            // Other failures only react when this command is still current: a toast appears, and
            // rotateConnection tries the next server when fallback or red mode allows it.
            if (isConnectionCommandCurrent(generation)) {
                Toast.makeText(context, "Connection failed, trying next...", Toast.LENGTH_SHORT).show()
                // Retry by rotating if fallback is active
                if (isFallbackEnabled || isRedModeActive) {
                    rotateConnection()
                }
            }
        }
    }

    /**
     * Runs [block] as a connect in progress, so the main loop does not take its gaps for a dropped
     * connection. The flag is cleared on cancellation too, so it never stays set.
     */
    private suspend fun whileConnecting(block: suspend () -> Unit) {
        isConnectingInProcess = true
        try {
            block()
        } finally {
            isConnectingInProcess = false
        }
    }

    /** Tears the connection down and connects again after the pause, as a connect in progress. */
    private suspend fun reconnectAfterPause(pauseMs: Long) = whileConnecting {
        // The disconnect job is not joined; the pause gives it time. userWantsConnect stays true,
        // so its final step leaves the switch on, and connectWithActiveProtocol then takes a newer
        // generation.
        disconnectAll()
        delay(pauseMs)
        connectWithActiveProtocol()
    }

    private fun handleConnectionFailure() {
        lifecycleScope.launch(Dispatchers.Main) {
             Toast.makeText(context, "Connection failed", Toast.LENGTH_LONG).show()
             binding?.tunnelSwitch?.let { performDisconnect(it) }
        }
    }

    /**
     * Idempotent while running: repeated calls get the same job. The generation is raised and
     * committed first, so every older connect step stops, and ClashService receives the new number
     * with its STOP.
     */
    fun disconnectAll(): Job {
        disconnectJob?.takeIf { isDisconnecting }?.let { return it }
        isDisconnecting = true
        connectionGeneration += 1
        persistConnectionCommandSynchronously()
        val disconnectGeneration = connectionGeneration
        // The application context is captured here, because the stop calls below must not depend
        // on the fragment's own context.
        val disconnectContext = requireContext().applicationContext
        // Сервисы останавливаем из application context, чтобы стоп не зависел от жизненного
        // цикла фрагмента.
        stopClash(disconnectGeneration)
        disconnectContext.stopService(Intent(disconnectContext, GoBackend.VpnService::class.java))
        // Counters are cleared at once; the UI resets again in finally only if the teardown ended
        // with everything down.
        resetStats()

        return lifecycleScope.launch {
            var backendDown = false
            try {
                // Under the mutex: StopAllBackendTask runs on IO, every tunnel not yet DOWN is set
                // DOWN, and backendDown is true only when every tunnel reports DOWN afterwards.
                backendDown = backendCommandMutex.withLock {
                    withContext(Dispatchers.IO) { StopAllBackendTask().execute() }
                    val tunnels = Application.getTunnelManager().getTunnels()
                    tunnels.forEach { tunnel ->
                        if (tunnel.state != Tunnel.State.DOWN) {
                            tunnel.setStateAsync(Tunnel.State.DOWN)
                        }
                    }
                    binding?.tunnel?.setStateAsync(Tunnel.State.DOWN)
                    tunnels.all { it.state == Tunnel.State.DOWN }
                }
            } catch (e: CancellationException) {
                // Отмена пробрасывается дальше; cleanup выполняется в finally ниже.
                Log.i("TunnelList", "Disconnect cancelled generation=$disconnectGeneration reason=${e.message ?: "no reason"}")
                throw e
            } catch (e: Exception) {
                Log.e("TunnelList", "Error stopping WireGuard tunnels", e)
            } finally {
                // Cleared in finally, so an exception or cancellation never leaves later
                // disconnectAll calls stuck returning a finished job.
                isDisconnecting = false
                // Final disconnect visuals only once every tunnel is down and no backend service remains.
                if (!userWantsConnect && backendDown &&
                    !isServiceRunning(ClashService::class.java) &&
                    !isServiceRunning(GoBackend.VpnService::class.java)) {
                    binding?.tunnelSwitch?.setCheckedInternal(false)
                    updateBreakerState(Tunnel.State.DOWN)
                    stopShieldRimAnimation()
                    resetStats()
                }
            }
        }.also { disconnectJob = it }
    }

    /**
     * The generation check runs first, so a START belonging to a superseded command is never sent.
     */
    private fun startClash(generation: Long) {
        if (!isConnectionCommandCurrent(generation)) return
        // Red mode always uses the fixed Russia asset; otherwise the slot decides, e.g.
        // hardConfigIndex 0 gives config1.yaml.
        val assetName = if (isRedModeActive) "russia/moscow.yaml" else "config${hardConfigIndex + 1}.yaml"
        val intent = Intent(requireContext(), ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", hardConfigIndex)
            putExtra("config_asset", assetName)
            putExtra("connection_generation", generation)
        }
        // From Android O on, a background start must go through startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) requireContext().startForegroundService(intent)
        else requireContext().startService(intent)
        // The breaker shows UP as soon as the intent is sent, without waiting for the service to
        // report anything.
        updateBreakerState(Tunnel.State.UP)
    }

    /**
     * STOP is sent as a start command carrying the generation, so the service handles it before
     * stopService, which runs in finally even if delivery throws.
     */
    private fun stopClash(generation: Long) {
        val stopContext = requireContext()
        // Каждая START/STOP команда несёт генерацию подключения.
        val stopIntent = Intent(stopContext, ClashService::class.java).apply {
            action = "STOP"
            putExtra("connection_generation", generation)
        }
        try {
            // STOP доставляется сервису до его остановки.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopContext.startForegroundService(stopIntent)
            else stopContext.startService(stopIntent)
        } catch (e: Exception) {
            Log.w("TunnelList", "Failed to deliver ordered XRay STOP generation=$generation", e)
        } finally {
            stopContext.stopService(Intent(stopContext, ClashService::class.java))
        }
    }

    /**
     * Raises the counter and commits it together with the intent before returning the new value,
     * so a service started right after sees both on disk.
     */
    private fun nextConnectionGeneration(): Long {
        connectionGeneration += 1
        persistConnectionCommandSynchronously()
        return connectionGeneration
    }

    /**
     * Both conditions are required: with generation 7 captured, a disconnect that raises the
     * counter to 8 or clears the intent makes the check false.
     */
    private fun isConnectionCommandCurrent(generation: Long): Boolean =
        userWantsConnect && generation == connectionGeneration

    /**
     * commit() writes synchronously, unlike savePersistentData's apply(), so readers of the file
     * see the new intent and generation before any backend command goes out.
     */
    private fun persistConnectionCommandSynchronously() {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("user_wants_connect", userWantsConnect)
            .putLong("connection_generation", connectionGeneration)
            .commit()
    }

    /**
     * Zeroes the counters and shows "0 B" for both directions.
     */
    private fun resetStats() {
        lastClashRx = 0L
        lastClashTx = 0L
        lastAmneziaRx = 0L
        lastAmneziaTx = 0L
        binding?.downloadSpeed?.text = "0 B"
        binding?.uploadSpeed?.text = "0 B"
    }

    /**
     * In red mode only the displayed mode changes; otherwise the reconnect decision is taken
     * before the fields change, and both modes pick T2 for a Russian locale and T1 for any other.
     */
    private fun switchMode(mode: Mode) {
        if (currentMode == mode) return

        if (isRedModeActive) {
            currentMode = mode
            savePersistentData()
            updateModeUI()
            return
        }
        val shouldReconnectOtherMode = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
            isConnectionActuallyActive()
        )

        currentMode = mode

    // FAST always turns fallback on; the slot indexes are left as they are, and the next
    // setTunnelState picks a random slot.
    if (mode == Mode.FAST) {
        isFallbackEnabled = true
        activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
    } else {
        activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
    }

    savePersistentData()
        updateModeUI()

        // When the policy allows it, the connection restarts after a 600 ms pause; otherwise the
        // intent is dropped and DOWN is shown.
        if (shouldReconnectOtherMode) {
            lifecycleScope.launch {
                reconnectAfterPause(600)
            }
        } else {
            userWantsConnect = false
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
            savePersistentData()
        }
    }

    /**
     * The selected mode button is drawn at full opacity and the other at 0.82.
     */
    private fun updateModeButtons() {
        val isStd = currentMode == Mode.FAST
        binding?.btnModeStandard?.isChecked = isStd
        binding?.btnModePro?.isChecked = !isStd
        binding?.btnModeStandard?.alpha = if (isStd) 1.0f else 0.82f
        binding?.btnModePro?.alpha = if (isStd) 0.82f else 1.0f
    }

    private fun updateProtocolButtons() {
        val isT1 = activeProtocol == Protocol.T1
        binding?.btnFastMode?.isChecked = isT1
        binding?.btnHardMode?.isChecked = !isT1
        binding?.btnFastMode?.alpha = if (isT1) 1.0f else 0.82f
        binding?.btnHardMode?.alpha = if (isT1) 0.82f else 1.0f
    }

    /**
     * Shows or hides dashboard parts from the mode and whether the connected UI is real, meaning
     * both intent and an actually active backend per ConnectionTransitionPolicy.
     */
    private fun syncDashboardVisibilities() {
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
        val connectedUiIsReal = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive()
        )
        val typeCode = userCountry
        val isRuUser = typeCode != null && typeCode.equals("RU", ignoreCase = true)
        // For a non-RU user who is not in red mode this is true; for an RU user it is true only
        // while connected, and in red mode it is always false.
        val forceServiceMonitoring = !isRedModeActive && (!isRuUser || connectedUiIsReal)
        val hasDailyLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode) != -1

        if (currentMode == Mode.FAST) {
            // FAST shows only the shield and status line, and only while connected; every
            // HARD-only widget is hidden.
            binding?.cardProtectionIcon?.visibility = if (connectedUiIsReal) View.VISIBLE else View.GONE
            binding?.tvCurrentMode?.visibility = if (connectedUiIsReal) View.VISIBLE else View.GONE
            binding?.llCensorshipSemaphore?.visibility = View.GONE
            binding?.llSpeedStats?.visibility = View.GONE
            binding?.speedHorizontalDivider?.visibility = View.GONE
            binding?.checkerHorizontalDivider?.visibility = View.GONE
            binding?.connectionCheckerLayout?.visibility = View.GONE
        } else {
            val showIndicator = isRiskIndicatorEnabled()
            binding?.llCensorshipSemaphore?.visibility = if (showIndicator) View.VISIBLE else View.GONE

            if (connectedUiIsReal) {
                binding?.cardProtectionIcon?.visibility = View.GONE
                // In HARD the status line appears only when a daily limit applies, because it then
                // carries the remaining time.
                binding?.tvCurrentMode?.visibility = if (hasDailyLimit) View.VISIBLE else View.GONE
            } else {
                binding?.cardProtectionIcon?.visibility = View.GONE
                binding?.tvCurrentMode?.visibility = View.GONE
            }

            if (connectedUiIsReal) {
                binding?.llSpeedStats?.visibility = View.VISIBLE
                binding?.speedHorizontalDivider?.visibility = View.VISIBLE
            } else {
                binding?.llSpeedStats?.visibility = View.GONE
                binding?.speedHorizontalDivider?.visibility = View.GONE
            }

            // While disconnected, the checker rows hide for a non-RU user outside red mode and
            // stay visible for an RU user or in red mode, where syncCensorshipAndCheckers paints
            // them as unavailable.
            if (!connectedUiIsReal && forceServiceMonitoring) {
                binding?.connectionCheckerLayout?.visibility = View.GONE
                binding?.checkerHorizontalDivider?.visibility = View.GONE
            } else {
                binding?.connectionCheckerLayout?.visibility = View.VISIBLE
                binding?.checkerHorizontalDivider?.visibility = View.VISIBLE
            }
        }

        // The pulse is posted so that it runs after the visibility changes above have been laid
        // out.
        if (connectedUiIsReal) {
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    /**
     * Paints the censorship semaphore and service checkers; red mode, or an RU user while
     * disconnected, forces the red light and marks all four services unavailable.
     */
    private fun syncCensorshipAndCheckers() {
        val connectedUiIsReal = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive()
        )
        val typeCode = userCountry
        val isRuUser = typeCode != null && typeCode.equals("RU", ignoreCase = true)

        if (isRedModeActive || (isRuUser && !connectedUiIsReal)) {
            binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(0x2200E5FF)
            binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(0x22FFD600)
            binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(0xFFFF4D4F.toInt())
            updateServiceCheckerUI("x", false)
            updateServiceCheckerUI("youtube", false)
            updateServiceCheckerUI("instagram", false)
            updateServiceCheckerUI("telegram", false)
        } else {
            if (currentMode != Mode.FAST) {
                // CENSORSHIP_LEVEL from remote_config, defaulting to light_blue, lights each dot
                // whose colour name the string contains: "yellow" lights only yellow, and
                // "light_blue" lights only blue.
                val lastRisk = requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                    .getString("CENSORSHIP_LEVEL", "light_blue") ?: "light_blue"
                binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("blue", ignoreCase = true)) 0xFF00E5FF.toInt() else 0x2200E5FF)
                binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("yellow", ignoreCase = true)) 0xFFFFD600.toInt() else 0x22FFD600)
                binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("red", ignoreCase = true)) 0xFFFF4D4F.toInt() else 0x22FF4D4F)
            }
            // Live reachability checks run only while the connected UI is real; runServiceCheckers
            // adds its own 8000 ms throttle.
            if (connectedUiIsReal) {
                runServiceCheckers()
            }
        }
    }

    /**
     * Central redraw called after nearly every state change; it also enforces fallback on in FAST
     * mode and saves if it had to change it.
     */
    internal fun updateModeUI() {
        val isFast = currentMode == Mode.FAST

        if (isFast && !isFallbackEnabled) { isFallbackEnabled = true; savePersistentData() }
        
        // Sizes are compared in dp: a 1080x2340 px screen at density 2.75 is about 393x851 dp, so
        // it is neither ultra compact nor compact, and its base top margin is 20.
        val metrics = resources.displayMetrics
        val dp = metrics.density
        val heightDp = metrics.heightPixels / dp
        val widthDp = metrics.widthPixels / dp

        // Для крайне низких или очень узких экранов (ультра-компактный режим)
        val ultraCompact = heightDp <= 760f || widthDp < 360f

        // Используем универсальное хранилище для определения активных угроз
        val threatAlertsEnabled = areThreatAlertsEnabled()
        // Signal titles appear in the marquee only when threat alerts are enabled; blank titles
        // are dropped and the rest are joined with " • ".
        val activeSignals = if (threatAlertsEnabled) SignalStore.active(requireContext()) else emptyList()
        val threatSignals = activeSignals.mapNotNull { it.title?.takeIf { t -> t.isNotBlank() } }
        
        val labelsText = threatSignals.joinToString(" • ")
        val hasLabels = labelsText.isNotEmpty()
        // A visible marquee adds 32 dp to the top navigation margin, e.g. 20 + 32 = 52 dp.
        val marqueeHeight = if (hasLabels) {
            binding?.tvMarqueeStatus?.visibility = View.VISIBLE
            binding?.tvMarqueeStatus?.text = labelsText
            binding?.tvMarqueeStatus?.isSelected = true 
            32 
        } else {
            binding?.tvMarqueeStatus?.visibility = View.GONE
            0
        }

        // TOP NAV - отступ зависит от высоты экрана и бегущей строки угроз
        val topLp = binding?.topNavigationBar?.layoutParams as? ViewGroup.MarginLayoutParams
        val baseMargin = if (ultraCompact) 10 else if (heightDp < 900f) 20 else 28
        topLp?.topMargin = ((baseMargin + marqueeHeight) * dp).toInt()
        binding?.topNavigationBar?.layoutParams = topLp

        // DASHBOARD STATUS AND CONTROLS COMPACT INDENTS
        binding?.statsContainer?.setPadding(
            ((if (heightDp < 700f) 16 else 16) * dp).toInt(), 
            ((if (heightDp < 700f) 4 else 12) * dp).toInt(),
            ((if (heightDp < 700f) 16 else 16) * dp).toInt(), 
            ((if (heightDp < 700f) 4 else 12) * dp).toInt()
        )
        binding?.labelsGroupContainer?.setPadding(
            ((if (heightDp < 700f) 12 else 12) * dp).toInt(), 
            ((if (heightDp < 700f) 4 else 8) * dp).toInt(),
            ((if (heightDp < 700f) 12 else 12) * dp).toInt(), 
            ((if (heightDp < 700f) 4 else 8) * dp).toInt()
        )
        (binding?.cardProtectionIcon?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.topMargin = ((if (isFast) 14 else 0) * dp).toInt()
            binding?.cardProtectionIcon?.layoutParams = lp
        }

        // BOTTOM DISCLAIMER - видимость и адаптивный размер шрифта для Guest Mode
        if (isGuestMode) {
            if (heightDp < 700f) {
                // Низкий экран: компактно показываем дисклеймер только в FAST, полностью скрываем в HARD
                if (isFast) {
                    binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
                    binding?.tvPrivacyDisclaimer?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f)
                    val disclaimerLp = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
                    disclaimerLp?.bottomMargin = (4 * dp).toInt()
                    binding?.tvPrivacyDisclaimer?.layoutParams = disclaimerLp
                } else {
                    binding?.tvPrivacyDisclaimer?.visibility = View.GONE
                }
            } else {
                // Стандартный режим: показываем с обычным размером шрифта и отступом
                binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
                binding?.tvPrivacyDisclaimer?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
                val disclaimerLp = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
                disclaimerLp?.bottomMargin = (12 * dp).toInt()
                binding?.tvPrivacyDisclaimer?.layoutParams = disclaimerLp
            }
        } else {
            binding?.tvPrivacyDisclaimer?.visibility = View.GONE
        }

        // СКОРОСТЬ - компактный отступ для маленьких экранов
        val speedLp = binding?.llSpeedStats?.layoutParams as? ViewGroup.MarginLayoutParams
        speedLp?.topMargin = ((if (heightDp < 700f) 4 else 12) * dp).toInt()
        
        binding?.downloadSpeed?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (heightDp < 700f) 18f else 28f)
        binding?.uploadSpeed?.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (heightDp < 700f) 18f else 28f)
        binding?.llSpeedStats?.layoutParams = speedLp

        // Any dimension ratio is cleared; ultra compact screens replace the breaker images with a
        // 96 dp round card that also handles the power click.
        val breakerLp = binding?.breakerContainer?.layoutParams as? ConstraintLayout.LayoutParams
        breakerLp?.dimensionRatio = null
        if (ultraCompact) {
            binding?.breakerImageOff?.visibility = View.GONE
            binding?.breakerImageOn?.visibility = View.GONE
            binding?.roundSwitchCard?.visibility = View.VISIBLE
            binding?.roundSwitchCard?.setOnClickListener { handleCentralPowerClick() }
            
            breakerLp?.width = (96 * dp).toInt()
            breakerLp?.height = (96 * dp).toInt()
            breakerLp?.topMargin = (2 * dp).toInt()
        } else {
            binding?.breakerImageOff?.visibility = View.VISIBLE
            binding?.breakerImageOn?.visibility = View.VISIBLE
            binding?.roundSwitchCard?.visibility = View.GONE
            // The round card's click listener is removed when it is hidden, so only the breaker
            // container handles the power click.
            binding?.roundSwitchCard?.setOnClickListener(null)
            
            breakerLp?.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            breakerLp?.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            // Отступ под режимами (меньше на низких экранах)
            breakerLp?.topMargin = ((if (heightDp < 700f) 2 else 8) * dp).toInt()
        }
        binding?.breakerContainer?.layoutParams = breakerLp

        // REFINED UI WIDGETS & BUTTON COLORS
        updateModeButtons()
        updateLangButtonLabel()
        updateProtocolButtons()
        updateServerSelectionUI()
        syncDashboardVisibilities()

        // Server rows hidden in Fast Mode
        binding?.serverButtonsRow?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.btnChangeServerLink?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.tvSelectedCountry?.visibility = View.GONE

        binding?.btnNothingWorks?.visibility = if (isFast) View.GONE else View.VISIBLE
        // Fallback row is hidden in FAST mode unless red mode is active; in red mode its label
        // and switch are hidden and the exit button is shown instead.
        val shouldHideFallbackRow = !isRedModeActive && isFast
        binding?.fallbackContainer?.visibility = if (shouldHideFallbackRow) View.GONE else View.VISIBLE
        binding?.tvFallbackLabel?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE
        binding?.switchFallback?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE

        binding?.btnExitRedAlert?.visibility = if (isRedModeActive) View.VISIBLE else View.GONE

        // Accordion elements start hidden
        binding?.serverDropdownTrigger?.visibility = if (!isFast && !isFallbackEnabled) View.VISIBLE else View.GONE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE

        // REFINED LAYOUT VISIBILITIES
        binding?.bottomNavContainer?.visibility = if (isFast) View.GONE else View.VISIBLE
        // Protocol Card - hidden in FAST, visible in HARD
        binding?.protocolSwitchCard?.visibility = if (isFast) View.GONE else View.VISIBLE
        // Red mode button visibility - hide for non-RU locales
        val isRu = isRussianLocale()
        // The red-mode button appears only in HARD with a Russian locale, and the inline switch
        // only in FAST with a Russian locale.
        binding?.btnRedMode?.visibility = if (!isFast && isRu) View.VISIBLE else View.GONE
        // Красный переключатель под кнопкой показывается только в FAST MODE для RU-локали
        binding?.switchRedModeInline?.visibility = if (isFast && isRu) View.VISIBLE else View.GONE
        syncInlineRedModeSwitch()

        syncCensorshipAndCheckers()

        // userActionsRow margin and bottom nav padding per mode
        val actionsLp = binding?.userActionsRow?.layoutParams as? ViewGroup.MarginLayoutParams
        if (isFast) {
            actionsLp?.topMargin = 0
            // Fast Mode: equal padding on all sides of the bottom nav
            val absolutePadding = (16 * dp).toInt()
            binding?.bottomNavInnerLayout?.setPadding(absolutePadding, absolutePadding, absolutePadding, absolutePadding)
        } else {
            actionsLp?.topMargin = (12 * dp).toInt()
            // Hard Mode: compact padding with a larger bottom padding
            val leftRightPadding = (8 * dp).toInt()
            val bottomPadding = (16 * dp).toInt()
            binding?.bottomNavInnerLayout?.setPadding(leftRightPadding, leftRightPadding, leftRightPadding, bottomPadding)
        }
        binding?.userActionsRow?.layoutParams = actionsLp

        // TOGGLE SWITCHES & ACCORDION LOGIC
        binding?.switchFallback?.setOnCheckedChangeListener(null)
        binding?.switchFallback?.isChecked = isFallbackEnabled
        if (!isRedModeActive) binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked -> handleFallbackChanged(isChecked) }

        updateDailyLimitStatus()

        // "Choose server" trigger is hidden in Fast Mode, handled dynamically
        binding?.serverDropdownTrigger?.visibility = if (isFast != true && !isFallbackEnabled) View.VISIBLE else View.GONE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE
        binding?.dropdownChevron?.rotation = 270f

        // Compact means a height under 840 dp; applyResponsiveTypographyAndControls runs last
        // because it scales whatever text sizes the steps above have set.
        applyResponsiveTypographyAndControls(ultraCompact, heightDp < 840f)
    }

    /**
     * Mixes the drawn state with live service queries, so it can report true while the breaker
     * shows DOWN if a backend service is still running.
     */
    private fun isConnectionActuallyActive(): Boolean {
        return lastKnownState == Tunnel.State.UP ||
                isServiceRunning(ClashService::class.java) ||
                isServiceRunning(GoBackend.VpnService::class.java)
    }

    private fun applyResponsiveTypographyAndControls(isUltraCompact: Boolean, isCompact: Boolean) {
        val metrics = resources.displayMetrics
        val density = metrics.density
        // Text scales to 0.78 on ultra compact screens, 0.90 on compact ones, and 1.0 otherwise;
        // control heights are 42 or 48 dp and action buttons 48 or 56 dp.
        val textScale = when {
            isUltraCompact -> 0.78f
            isCompact -> 0.90f
            else -> 1.0f
        }
        scaleTextRecursively(binding?.root, textScale)
        val compactHeight = if (isUltraCompact) 42 else 48
        val heightPx = (compactHeight * density).toInt()
        binding?.modeSwitchCard?.layoutParams = binding?.modeSwitchCard?.layoutParams?.apply { height = heightPx }

        binding?.protocolSwitchCard?.layoutParams = binding?.protocolSwitchCard?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnLangSelector?.layoutParams = binding?.btnLangSelector?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnRedMode?.layoutParams = binding?.btnRedMode?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnSupport?.layoutParams = binding?.btnSupport?.layoutParams?.apply {
            height = heightPx
        }
        val actionButtonHeightPx = ((if (isUltraCompact) 48 else 56) * density).toInt()
        binding?.btnLeftAction?.layoutParams = binding?.btnLeftAction?.layoutParams?.apply {
            height = actionButtonHeightPx
        }
        binding?.btnRightAction?.layoutParams = binding?.btnRightAction?.layoutParams?.apply {
            height = actionButtonHeightPx
        }
        if (isUltraCompact) {
            val horizontal = (6 * density).toInt()
            val vertical = (4 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(horizontal, vertical, horizontal, vertical)
        }
    }

    /**
     * Each TextView's first-seen size in px is cached in a tag, so repeated calls scale from that
     * base instead of compounding: a 40 px base at 0.9 stays 36 px however often this runs.
     */
    private fun scaleTextRecursively(view: View?, multiplier: Float) {
        if (view == null) return
        if (view is TextView) {
            val base = view.getTag(org.amnezia.awg.R.id.tag_responsive_text_size) as? Float
                ?: view.textSize.also { view.setTag(org.amnezia.awg.R.id.tag_responsive_text_size, it) }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * multiplier)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                scaleTextRecursively(view.getChildAt(i), multiplier)
            }
        }
    }

    /**
     * Fills the nickname, account notice and action buttons from the guest and tariff fields.
     */
    private fun updateUserInfoUI() {
        val guest = isGuestMode

        binding?.tvNickname?.text = if (guest) {
            getString(org.amnezia.awg.R.string.guest_mode)
        } else {
            userName.uppercase()
        }
        // Days left are the ceiling of the milliseconds to expiry divided by 86400000, using the
        // first ten characters of premium_expires_at; expiry 2.5 days away gives 3, and any parse
        // failure gives -1.
        val daysLeft = if (!guest && hasActiveTariff) {
            val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val premiumExpiresAt = prefs.getString("premium_expires_at", null)

            if (!premiumExpiresAt.isNullOrEmpty()) {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                try {
                    val date = sdf.parse(premiumExpiresAt.take(10))
                    val expiryMillis = date?.time ?: 0L
                    if (expiryMillis > 0) {
                        val diffMillis = expiryMillis - System.currentTimeMillis()
                        kotlin.math.ceil(diffMillis.toDouble() / (1000 * 60 * 60 * 24)).toInt()
                    } else -1
                } catch (e: Exception) { -1 }
            } else -1
        } else -1
        when {
            guest -> {
                binding?.tvNotification?.text = getString(org.amnezia.awg.R.string.guest_mode_msg)
                binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
                binding?.btnRenew?.visibility = View.GONE
            }
            // Only 1 to 3 days left shows the warning and the renew button; any other value,
            // including -1, falls through to the last branch.
            daysLeft in 1..3 -> {
                val message = if (daysLeft == 1) {
                    getString(org.amnezia.awg.R.string.billing_expires_tomorrow)
                } else {
                    getString(org.amnezia.awg.R.string.billing_expires_in_days, daysLeft)
                }
                binding?.tvNotification?.text = message
                binding?.tvNotification?.setTextColor(0xFFFF5252.toInt())
                binding?.btnRenew?.visibility = View.VISIBLE
                binding?.btnRenew?.setOnClickListener { showBillingDialog() }
            }
            else -> {
                binding?.tvNotification?.text = getString(org.amnezia.awg.R.string.status_premium_active)
                binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
                binding?.btnRenew?.visibility = View.GONE
            }
        }
        if (guest) {
            binding?.tvLeftActionBtn?.text = getString(org.amnezia.awg.R.string.btn_login_title)
            binding?.tvLeftActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_login_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFF00B4D8.toInt())
            binding?.ivLeftActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_login_door)
            binding?.ivLeftActionIcon?.setColorFilter(0xFF00B4D8.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(org.amnezia.awg.R.string.btn_register_title)
            binding?.tvRightActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_register_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivRightActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_action_add_white)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#3300E5FF"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#8000E5FF")
        } else {
            binding?.tvLeftActionBtn?.text = getString(org.amnezia.awg.R.string.btn_wallet_title)
            binding?.tvLeftActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_wallet_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivLeftActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_billing)
            binding?.ivLeftActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(org.amnezia.awg.R.string.btn_logout_title)
            binding?.tvRightActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_logout_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFF5252.toInt())
            binding?.ivRightActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_action_delete)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFF5252.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#1AFFFFFF")
        }
        updateBottomStatus()
        updateDailyLimitStatus()
    }

    /**
     * Single sink for the connection state shown on screen; it records whether the previous state
     * was UP before overwriting it, so a drop can be detected.
     */
    private fun updateBreakerState(state: Tunnel.State) {
        val wasUp = lastKnownState == Tunnel.State.UP
        lastKnownState = state
        val isUp = state == Tunnel.State.UP

        binding?.breakerImageOn?.alpha = if (isUp) 1f else 0f
        binding?.breakerImageOff?.alpha = if (isUp) 0f else 1f

        // Управление рукоятью рубильника ROUND.
        binding?.roundSwitchCard?.takeIf { it.isVisible }?.let { card ->
            val greenStroke = 0xFF08D8F5.toInt()
            val offStroke = 0x4408D8F5
            val activeFill = 0xFF0D1820.toInt()
            val inactiveFill = 0xFF1E2530.toInt()
            card.setCardBackgroundColor(if (isUp) activeFill else inactiveFill)
            card.strokeColor = if (isUp) greenStroke else offStroke
            card.strokeWidth = if (isUp) 3 else 2
            binding?.roundSwitchIcon?.imageTintList = ColorStateList.valueOf(
                if (isUp) greenStroke else 0xFFFFFFFF.toInt()
            )
        }

        // Управление иконками щита (защита)
        listOf(binding?.cardProtectionIcon, binding?.cardProtectionIconStats).forEach { shieldCard ->
            shieldCard?.clearAnimation()
            shieldCard?.scaleX = 1f
            shieldCard?.scaleY = 1f
            shieldCard?.strokeColor = if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt()
            // Stroke width converts 2 or 1.5 dp to px and never goes below 1 px.
            shieldCard?.strokeWidth = ((if (isUp) 2f else 1.5f) * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        }
        val tint = ColorStateList.valueOf(if (isUp) 0xFF00D778.toInt() else 0xFF9BA9AF.toInt())
        binding?.ivProtectionStatus?.imageTintList = tint
        binding?.ivProtectionStatusStats?.imageTintList = tint
        binding?.ivProtectionStatus?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE
        binding?.ivProtectionStatusStats?.visibility = if (isUp) View.VISIBLE else View.INVISIBLE

        val countryName = getCurrentCountryName()
        binding?.tvSelectedCountry?.text = countryName
        updateServerSelectionUI()
        binding?.tvCurrentMode?.text = if (isUp)
            getString(R.string.status_protected) + " • " + countryName
        else
            getString(R.string.status_disconnected) + " • " + countryName
        binding?.tvCurrentMode?.setTextColor(if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt())

        // Only signed-in users can open the server picker from the status line and shields; for
        // guests the listeners are removed.
        if (!isGuestMode) {
            val openPicker = View.OnClickListener { showServerPickerDialog() }
            binding?.tvCurrentMode?.setOnClickListener(openPicker)
            binding?.cardProtectionIcon?.setOnClickListener(openPicker)
            binding?.cardProtectionIconStats?.setOnClickListener(openPicker)
            binding?.ivProtectionStatus?.setOnClickListener(openPicker)
        } else {
            binding?.tvCurrentMode?.setOnClickListener(null)
            binding?.cardProtectionIcon?.setOnClickListener(null)
            binding?.cardProtectionIconStats?.setOnClickListener(null)
            binding?.ivProtectionStatus?.setOnClickListener(null)
        }
        updateDailyLimitStatus()
        updateBottomStatus()
        syncDashboardVisibilities()

        // Only warns on a drop from UP while the user still wants to be connected, not after a
        // manual disconnect or before a wanted connection first comes up.
        if (state == Tunnel.State.DOWN && userWantsConnect && wasUp) {
            NotificationHelper.showSystemNotification(requireContext(), "CONNECTION_DROP")
        }

        syncCensorshipAndCheckers()
        if (isUp) {
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    /**
     * Red mode always names Russia; with no slot country the "ZZ" code gives the unknown-country
     * text.
     */
    private fun getCurrentCountryName(): String {
        if (isRedModeActive) return localizedCountryName("RU")
        return localizedCountryName(currentCountryKey() ?: "ZZ")
    }

    private fun updateServerSelectionUI() {
        val countryName = getCurrentCountryName()
        val flag = currentCountryFlag()
        val label = "$flag $countryName"
        binding?.btnChangeServerLink?.text = label
        binding?.tvServerFlag?.text = flag
        binding?.tvServerDropdownCountry?.text = countryName
        binding?.serverDropdownTrigger?.contentDescription = countryName
    }

    /**
     * Red mode uses a fixed flag; otherwise the flag is built from the current country code, and
     * an empty code gets the fallback flag.
     */
    private fun currentCountryFlag(): String {
        if (isRedModeActive) return "🇷🇺"
        return countryFlag(currentCountryKey() ?: "")
    }

    /**
     * -1 hides the line; otherwise, for example, a limit of 1800 with 1500 used shows 30 total
     * minutes and 5:00 remaining, in the warning colour once 60 s or less remain.
     */
    private fun updateDailyLimitStatus() {
        val limit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        if (limit == -1) {
            binding?.tvDailyLimitRemaining?.isVisible = false
            return
        }
        val remaining = (limit - usedSeconds).coerceAtLeast(0)
        val minutes = remaining / 60
        val seconds = remaining % 60
        binding?.tvDailyLimitRemaining?.apply {
            isVisible = true
            text = getString(R.string.daily_limit_status, limit / 60, minutes, seconds)
            setTextColor(if (remaining <= 60) 0xFFFF5252.toInt() else 0xFFFFD166.toInt())
        }
    }

    private fun updateClashStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    private fun updateAmneziaStats(rx: Long, tx: Long) {
        binding?.downloadSpeed?.text = formatVolume(rx.toFloat())
        binding?.uploadSpeed?.text = formatVolume(tx.toFloat())
    }

    /**
     * Binary units with one decimal: 1536 gives "1.5 KB" and 1023 gives "1023 B"; the values
     * passed in are totals, not rates.
     */
    private fun formatVolume(bytes: Float): String {
        if (bytes >= 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024f * 1024f))
        }
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f)
        }
        return "${bytes.toInt()} B"
    }

    private fun changeServer() {
        isRedModeActive = false
        if (!isFallbackEnabled) {
            applySelectedCountry()
        } else {
            if (currentMode == Mode.HARD) {
                hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
            } else {
                fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
            }
        }
        savePersistentData()
        updateModeUI()
        if (binding?.tunnelSwitch?.isChecked == true) {
            lifecycleScope.launch {
                reconnectAfterPause(600)
            }
        }
    }

    /**
     * Order matters: automatic signal sync is cancelled and the session logged out before the
     * local state and preferences are reset, and disconnectAll runs after the intent is cleared so
     * its final step resets the switch.
     */
    private fun logout() {
        lifecycleScope.launch {
            SignalSyncWorker.cancelAutomatic(requireContext())
            XTeleportSession.logout()
            // Only ordinary failures are swallowed; cancellation is rethrown so the coroutine
            // still ends.
            try {
                XTeleportSession.rememberedCredentials.clear()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure to clear remembered credentials does not stop the logout.
            }
            XTeleportBillingCache.clear(requireContext())

            isGuestMode = true
            userName = "guest"
            userToken = null
            hasActiveTariff = false
            userWantsConnect = false
            usedSeconds = 0
            isRedModeActive = false
            currentMode = Mode.FAST
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("is_guest", true)
                .putString("user_name", "guest")
                .putBoolean("has_tariff", false)
                .putBoolean("hasUnlimitedXpn", false)
                .putBoolean("user_wants_connect", false)
                .putInt(KEY_USED_SECONDS, 0)
                .putBoolean("is_red_mode_active", false)
                .putString("current_mode", Mode.FAST.name)
                .apply()

            disconnectAll()
            updateModeUI()
            updateUserInfoUI()
        }
    }

    /**
     * Precondition: the session must already hold a token, otherwise this throws. Afterwards it
     * loads entitlements, starts a signal sync and refresh, and then tries to connect.
     */
    fun onAuthSuccess(user: User) {
        val token = XTeleportSession.manager.currentToken()
            ?: error("Authenticated UI opened before accessToken was saved")
        val userId = user.id

        userName = user.login
        userToken = token
        isGuestMode = false
        isSessionExpiredDialogShown = false

        // Cached services are only reused when they belong to the same user.
        val cachedEntitlements = XTeleportBillingCache.load(requireContext())?.takeIf { it.user.id == userId }
        val services = cachedEntitlements?.services ?: emptyList()
        XTeleportSession.userData.setInitialUser(user, services)
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        XTeleportBillingCache.save(requireContext(), user, services)
        hasActiveTariff = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("hasUnlimitedXpn", false)

        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("user_name", user.login)
            .putBoolean("is_guest", false)
            .apply()

        updateUserInfoUI()
        SignalSyncWorker.enqueueImmediate(requireContext())
        lifecycleScope.launch { refreshSignalsNow() }
        lifecycleScope.launch { supervisorScope { AuthSuccessLoader(this@TunnelListFragment).load(this) } }

        // The switch is checked first; if the user already wanted a connection, setTunnelState
        // then returns at once, so only a fresh intent starts a connect.
        binding?.tunnelSwitch?.setChecked(true)
        setTunnelState(null, true)
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The voucher prompt is shown once per install, with its flag written before it appears.
        if (!prefs.getBoolean("has_seen_voucher_prompt", false)) {
            prefs.edit().putBoolean("has_seen_voucher_prompt", true).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.voucher_prompt_title)
                .setMessage(R.string.voucher_prompt_msg)
                .setPositiveButton(R.string.voucher_prompt_btn_yes) { _, _ ->
                    BillingDialogFragment().show(childFragmentManager, "billing")
                }
                .setNegativeButton(R.string.voucher_prompt_btn_no, null)
                .show()
        }
    }

    /**
     * Reads the session directly and can therefore differ from the cached userToken field.
     */
    fun getUserToken(): String? = XTeleportSession.manager.currentToken()

    fun getUserName(): String = userName

    /**
     * Saves the entitlements, rereads the tariff flag they produce, updates the billing cache,
     * then checks for expiry notifications.
     */
    private fun applyTariffState(user: User, services: List<UserService>) {
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        hasActiveTariff = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("hasUnlimitedXpn", false)
        XTeleportBillingCache.save(requireContext(), user, services)
        
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val expiresAt = prefs.getString("premiumExpiresAt", null)
        NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiresAt)
    }

    fun refreshProfile() {
        lifecycleScope.launch { RefreshProfileTask(this@TunnelListFragment).execute() }
    }

    /**
     * Without a token nothing is requested; a Content result redraws the account UI,
     * SessionExpired opens the login dialog, and a network error is only logged.
     */
    internal suspend fun refreshProfileNow() {
        if (XTeleportSession.manager.currentToken() == null) return
        when (val state = XTeleportSession.userData.refresh(
            { ProfileRequest()() },
            { ServicesRequest()() },
        )) {
            is UserDataState.Content -> {
                applyTariffState(state.data.user, state.data.services)
                updateUserInfoUI()
                updateBottomStatus()
            }

            is UserDataState.SessionExpired -> handleSessionExpired()
            is UserDataState.NetworkError -> Log.w(
                "TunnelList",
                "endpoint=user/profile,user/services generation=" +
                    "${XTeleportSession.manager.credentials()?.generation ?: 0L} state=NetworkError",
            )
            is UserDataState.Loading,
            UserDataState.Empty,
            -> Unit
        }
    }

    /**
     * Returns while detached or while the dialog is already up; the token cache is cleared at once
     * so signal calls stop using it.
     */
    internal fun handleSessionExpired() {
        if (!isAdded || isSessionExpiredDialogShown) return
        isSessionExpiredDialogShown = true
        userToken = null
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setPositiveButton(R.string.session_expired_login) { _, _ ->
                AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                isSessionExpiredDialogShown = XTeleportSession.manager.state.value is SessionState.SessionExpired
            }
            .show()
    }

    fun applyRefreshedProfile(user: User, services: List<UserService>) {
        applyTariffState(user, services)
        updateUserInfoUI()
        updateBottomStatus()
    }

    fun showBillingDialog() {
        BillingDialogFragment().show(childFragmentManager, "billing")
    }

    /**
     * Four gates: attached, no dialog already open, no manual update running, and a pending update
     * present.
     */
    internal fun maybeShowRemoteKeyUpdateDialog() {
        if (!isAdded || isKeyUpdateDialogShown) return
        val ctx = requireContext()
        if (RemoteKeyUpdateManager.isManualUpdateActive(ctx)) return
        if (!RemoteKeyUpdateManager.hasPendingUpdate(ctx)) return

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
                // The accept path shows a non-cancellable progress dialog and hands it to
                // RemoteKeyUpdateDialogTask, which runs in lifecycleScope.
                lifecycleScope.launch {
                    RemoteKeyUpdateDialogTask(ctx, progress, this@TunnelListFragment).execute()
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

    /**
     * Redraws after settings change and, when threat alerts are on, shows any waiting emergency
     * signal.
     */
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
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("threat_alerts_enabled", true)

    private fun isRiskIndicatorEnabled(): Boolean =
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("risk_indicator_enabled", true)

    /**
     * Reconnects only if the switch is on, using the same 600 ms pause as the other server
     * changes.
     */
    internal fun reconnectAfterRemoteKeyUpdate() {
        val shouldReconnect = binding?.tunnelSwitch?.isChecked == true
        if (!shouldReconnect) return

        lifecycleScope.launch {
            reconnectAfterPause(600)
        }
    }

    /**
     * Listeners and the receiver are registered before the work below, and onPause removes them;
     * the key update dialog and signal sync are tried on every resume.
     */
    override fun onResume() {
        super.onResume()
        requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(signalsPreferenceListener)
        requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        maybeShowRemoteKeyUpdateDialog()
        SignalSyncWorker.enqueueImmediate(requireContext())
        showNextSignal()
        timerActive = true
        backgroundDrawable?.start()
        val clashFilter = IntentFilter().apply {
            addAction("org.amnezia.awg.ACTION_GET_STATS")
            addAction("STOPPED")
            addAction(ConnectionRecoveryReceiver.ACTION_FAILOVER_APPLIED)
        }
        ContextCompat.registerReceiver(
            requireContext(),
            clashReceiver,
            clashFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        lifecycleScope.launch {
            // State is reloaded first because other components may have written preferences while
            // the screen was paused.
            loadPersistentData()
            updateModeUI()

            // Refresh the profile only when a session token exists.
            if (XTeleportSession.manager.currentToken() != null) {
                // If the profile refresh fails, the cached expiry date is still used for the
                // expiry notification check.
                try {
                    refreshProfileNow()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    Log.i("TunnelList", "Resume profile refresh cancelled: ${e.message ?: "no reason"}")
                    throw e
                } catch (e: Exception) {
                    val expiry = requireContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("premium_expires_at", null)
                    NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiry)
                }
            }

            // Country detection is retried on every resume until one succeeds.
            if (!geoIpChecked) {
                detectCountry()
            }

            val tunnels = Application.getTunnelManager().getTunnels()
            // The binding shows a tunnel that is already UP if there is one, otherwise the current
            // slot's tunnel or client1.
            val upTunnel = tunnels.firstOrNull { it.state == Tunnel.State.UP } as? ObservableTunnel
            if (upTunnel != null) {
                binding?.tunnel = upTunnel
            } else {
                val name = "client" + (fastConfigIndex + 1)
                binding?.tunnel = (tunnels[name] ?: tunnels["client1"]) as? ObservableTunnel
            }

            val clashRunning = isServiceRunning(ClashService::class.java)
            val awgRunning = upTunnel != null || isServiceRunning(GoBackend.VpnService::class.java)
            val actuallyUp = clashRunning || awgRunning

            binding?.tunnelSwitch?.setCheckedInternal(actuallyUp)
            updateBreakerState(if (actuallyUp) Tunnel.State.UP else Tunnel.State.DOWN)
            updateBottomStatus()

            // Reconciles reality with intent: a backend running without intent is torn down, and
            // an intent with nothing running starts a connect.
            if (actuallyUp && !userWantsConnect) {
                disconnectAll()
            } else if (!actuallyUp && userWantsConnect) {
                // The switch was just set off here, so setTunnelState does not take its early
                // return and goes through the full connect path.
                setTunnelState(null, true)
            }

            kotlinx.coroutines.delay(500)
            refreshSignalsNow()
        }
        // Each resume launches a new loop in the fragment's lifecycleScope; it runs while
        // timerActive stays true.
        startMainLoop()
    }

    /**
     * On failure geoIpChecked stays false, so the next onResume tries again.
     */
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

        private fun startMainLoop() {
            // One tick per second; each tick reconciles intent, runtime state and the switch, then
            // runs the throttled checks.
            lifecycleScope.launch {
                while (timerActive) {
                    context?.let { ctx ->

                        // -------------------------------------------------
                        // 1. Read user intent
                        // -------------------------------------------------
                        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

                        // The stored intent overrides the field every tick, so other writers of
                        // user_wants_connect take effect within a second.
                        val wantsNow =
                            prefs.getBoolean("user_wants_connect", false)

                        if (wantsNow != userWantsConnect) {
                            userWantsConnect = wantsNow
                        }

                        // -------------------------------------------------
                        // 1.5 Sync daily usage
                        // -------------------------------------------------
                        usedSeconds = prefs.getInt(KEY_USED_SECONDS, 0)
                        updateDailyLimitStatus()

                        // -------------------------------------------------
                        // 2. Runtime activity
                        // -------------------------------------------------
                        val tunnels =
                            Application.getTunnelManager().getTunnels()

                        // TOGGLE counts as active so that a tunnel still changing state is not
                        // treated as down.
                        val awgActive = tunnels.any {
                            it.state == Tunnel.State.UP ||
                                    it.state == Tunnel.State.TOGGLE
                        }

                        val clashRunning =
                            isServiceRunning(ClashService::class.java)

                        // True when GoBackend's VpnService is running, which counts as active even
                        // without an UP tunnel.
                        val vpnPaused =
                            isServiceRunning(GoBackend.VpnService::class.java)

                        val connectionActive =
                            awgActive || clashRunning || vpnPaused

                        // -------------------------------------------------
                        // 3. Stop everything the user no longer wants
                        // -------------------------------------------------
                        if (!userWantsConnect && connectionActive && !isDisconnecting) {
                            disconnectAll()
                        }

                        // -------------------------------------------------
                        // 4. Nothing is running: reset the switch
                        // -------------------------------------------------
                        if (!connectionActive && !isConnectingInProcess && !ConnectionOperationLock.mutex.isLocked) {
                            // Reset only when the switch still shows on and no connect or recovery
                            // is in progress; otherwise a tunnel that is still starting, or one
                            // that a recovery stopped to restart, would be reported as down.
                            if (binding?.tunnelSwitch?.isChecked == true) {

                                // The intent is cleared and saved before the switch changes, so
                                // the next tick does not read the old intent back.
                                userWantsConnect = false
                                savePersistentData()

                                binding?.tunnelSwitch?.setCheckedInternal(false)
                                updateBreakerState(Tunnel.State.DOWN)
                            }
                        }

                        // -------------------------------------------------
                        // 5. Traffic stats
                        // -------------------------------------------------
                        if (userWantsConnect && binding?.tunnelSwitch?.isChecked == true) {

                            // Amnezia stats only apply to T1
                            if (activeProtocol == Protocol.T1) {
                                binding?.tunnel?.statistics?.let { stats ->
                                    updateAmneziaStats(
                                        stats.totalRx(),
                                        stats.totalTx()
                                    )
                                }
                            }

                            // -------------------------------------------------
                            // 6. Connectivity verification & fallback
                            // -------------------------------------------------
                            // Runs at most every 10s while the user wants to be connected
                            val now = System.currentTimeMillis()
                            // The check suspends this loop until it finishes, so a slow check also
                            // lengthens that tick.
                            if (now - lastConnectivityCheckTime > 10000L) {
                                lastConnectivityCheckTime = now
                                checkConnectivityAndFallback()
                            }
                        }

                        // -------------------------------------------------
                        // 7. Periodic Service Checkers
                        // -------------------------------------------------
                        if (System.currentTimeMillis() - lastServiceCheckTime >= 15000) {
                            runServiceCheckers()
                        }

                        // -------------------------------------------------
                        // 8. Periodic Signal Refresh (Threat Alerts)
                        // -------------------------------------------------
                        if (areThreatAlertsEnabled() &&
                            System.currentTimeMillis() - lastSignalRefreshTime >= SIGNAL_REFRESH_INTERVAL_MS
                        ) {
                            refreshSignalsNow()
                        }
                    }
                    delay(1000)
                }
            }
        }

    /**
     * Checks internet connectivity off the main thread. On success the failure
     * counter is reset; otherwise the failure is handled on the main thread.
     */
    private suspend fun checkConnectivityAndFallback() {
        // The check runs on IO, because checkConnectedState may do blocking network work.
        val isConnected = withContext(Dispatchers.IO) {
            checkConnectedState(this@TunnelListFragment)
        }

        if (isConnected) {
            failedConnectivityChecks = 0
            return
        }

        withContext(Dispatchers.Main) {
            // The failure count rises before ConnectivityFallbackAction runs, so the action sees
            // the new count.
            failedConnectivityChecks++
            ConnectivityFallbackAction(this@TunnelListFragment).execute()
        }
    }

    /**
     * Moves to the next server and reconnects after 800 ms, without asking the user.
     */
    fun rotateConnection() {
        if (isRedModeActive) {
            lifecycleScope.launch {
                val tuns = getRussiaTunnelNames()
                // With at least two tunnel names, a different one is drawn at random; with one or
                // none the name stays, but the reconnect still happens.
                if (tuns.size > 1) {
                    var next = tuns.random()
                    while (next == selectedRussiaTunnelName) { next = tuns.random() }
                    selectedRussiaTunnelName = next
                    savePersistentData()
                    updateModeUI()
                }
                reconnectAfterPause(800)
            }
            return
        }

        // With fallback off, a new random slot of the selected country is picked and the
        // connection restarts.
        if (!isFallbackEnabled) {
            applySelectedCountry()
            lifecycleScope.launch {
                reconnectAfterPause(800)
            }
            return
        }

        // Steps through the active protocol's slots and, after the last one, switches protocol
        // starting at slot 0: T1 index 2 of 3 slots moves to T2 index 0, and T2 index 1 of 2 moves
        // to T1 index 0.
        if (isStrictRestrictionCountry(userCountry)) {
            if (activeProtocol == Protocol.T2) {
                if (hardConfigIndex < hardConfigCount() - 1) {
                    hardConfigIndex++
                } else {
                    activeProtocol = Protocol.T1
                    fastConfigIndex = 0
                }
            } else {
                if (fastConfigIndex < fastConfigCount() - 1) {
                    fastConfigIndex++
                } else {
                    activeProtocol = Protocol.T2
                    hardConfigIndex = 0
                }
            }
        } else {
            if (activeProtocol == Protocol.T1) {
                if (fastConfigIndex < fastConfigCount() - 1) {
                    fastConfigIndex++
                } else {
                    activeProtocol = Protocol.T2
                    hardConfigIndex = 0
                }
            } else {
                if (hardConfigIndex < hardConfigCount() - 1) {
                    hardConfigIndex++
                } else {
                    activeProtocol = Protocol.T1
                    fastConfigIndex = 0
                }
            }
        }
        savePersistentData()
        updateModeUI()
        // A SERVER_CHANGE notification is shown for each automatic switch.
        NotificationHelper.showSystemNotification(requireContext(), "SERVER_CHANGE")
        lifecycleScope.launch {
            reconnectAfterPause(800)
        }
    }

    /**
     * Six seconds after a connect, the daily limit and then real connectivity are checked, unless
     * the intent or the switch has dropped by then.
     */
    private fun startFallbackMonitoring() {
        fallbackJob?.cancel()
        fallbackJob = lifecycleScope.launch {
            delay(6_000)
            if (!userWantsConnect || binding?.tunnelSwitch?.isChecked != true) return@launch
            val limit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
            // Reaching the limit is reported before any connectivity test, and the connectivity
            // test is then skipped.
            if (limit != -1 && usedSeconds >= limit) {
                withContext(Dispatchers.Main) { notifyDailyLimitReached(this@TunnelListFragment) }
                return@launch
            }
            val connected = withContext(Dispatchers.IO) { checkConnectedState(this@TunnelListFragment) }
            if (!connected) {
                withContext(Dispatchers.Main) { notifyServerUnreachable(this@TunnelListFragment) }
            }
        }
    }

    /**
     * Change server clears the flag and rotates; Cancel and dismissal only clear the flag.
     */
    fun showConnectivityIssueDialog() {
        if (isConnectivityDialogShown) return
        isConnectivityDialogShown = true
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(org.amnezia.awg.R.string.traffic_issue_title)
            .setMessage(org.amnezia.awg.R.string.traffic_issue_msg)
            .setPositiveButton(org.amnezia.awg.R.string.change_server) { _, _ ->
                isConnectivityDialogShown = false
                rotateConnection()
            }
            .setNegativeButton(org.amnezia.awg.R.string.btn_cancel) { _, _ ->
                isConnectivityDialogShown = false
            }
            .setOnDismissListener { isConnectivityDialogShown = false }
            .show()
    }

    /**
     * Blocking: DNS plus a TCP connect on port 80 with a 2500 ms timeout to each of three hosts;
     * at least two successes count as online, so it must not run on the main thread.
     */
    fun checkInternetConnectivity(): Boolean {
        val targets = listOf("cnn.com", "bbc.co.uk", "telegram.org")
        var success = 0
        for (host in targets) {
            try {
                val addr = InetAddress.getByName(host) ?: continue
                val s = Socket()
                s.connect(InetSocketAddress(addr, 80), 2500)
                s.close()
                success++
            } catch (_: Exception) {}
        }
        return success >= 2
    }

    /**
     * Marks all four services as pending, then checks them one after another on IO, passing each
     * result to ServiceCheckerUpdate on the main thread.
     */
    private fun runServiceCheckers() {
        val now = System.currentTimeMillis()
        if (now - lastServiceCheckTime < 8000) return // Анти-спам: ограничение на 8 секунд
        lastServiceCheckTime = now

        updateServiceCheckerUI("x", null)
        updateServiceCheckerUI("youtube", null)
        updateServiceCheckerUI("instagram", null)
        updateServiceCheckerUI("telegram", null)

        lifecycleScope.launch(Dispatchers.IO) {
            val domains = mapOf(
                "x" to "x.com",
                "youtube" to "youtube.com",
                "instagram" to "instagram.com",
                "telegram" to "telegram.org"
            )

            for ((key, domain) in domains) {
                val isAvail = checkServiceAvailability(domain)
                withContext(Dispatchers.Main) {
                    ServiceCheckerUpdate(this@TunnelListFragment, key, isAvail).run(this)
                }
            }
        }
    }

    /**
     * Blocking DNS lookup plus a TCP connect on port 443 with a 2000 ms timeout; any failure,
     * including DNS, gives false.
     */
    private fun checkServiceAvailability(domain: String): Boolean {
        return try {
            val addr = InetAddress.getByName(domain) ?: return false
            val s = Socket()
            s.connect(InetSocketAddress(addr, 443), 2000)
            s.close()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unknown keys and missing views are ignored; null, true and false each map to a distinct
     * colour for the dot and the label.
     */
    fun updateServiceCheckerUI(serviceKey: String, isAvailable: Boolean?) {
        val dotView: View?
        val textView: TextView?

        when (serviceKey) {
            "youtube" -> {
                dotView = binding?.statusDotYoutube
                textView = binding?.statusTextYoutube
            }
            "telegram" -> {
                dotView = binding?.statusDotTelegram
                textView = binding?.statusTextTelegram
            }
            "x" -> {
                dotView = binding?.statusDotX
                textView = binding?.statusTextX
            }
            "instagram" -> {
                dotView = binding?.statusDotInstagram
                textView = binding?.statusTextInstagram
            }
            else -> return
        }

        dotView ?: return
        textView ?: return

        val color = when (isAvailable) {
            true -> 0xFF00D778.toInt()
            false -> 0xFFFF4D55.toInt()
            null -> 0xFF687980.toInt()
        }

        dotView.backgroundTintList = ColorStateList.valueOf(color)
        textView.setTextColor(color)
    }

    /**
     * Matches by class name in the running services list; any exception, or a null list, gives
     * false.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        try {
            val runningServices = manager.getRunningServices(Integer.MAX_VALUE) ?: return false
            for (service in runningServices) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
        } catch (e: Exception) {
            // Safe fallback
        }
        return false
    }

    /**
     * Stores app_language and recreates the host activity.
     */
    private fun setLanguage(langCode: String, locale: String? = "") {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("app_language", langCode).apply()
        activity?.recreate()
    }

    /**
     * Languages outside the listed six show the English flag and "EN".
     */
    private fun updateLangButtonLabel() {
        val currentLang = resources.configuration.locales[0].language
        val (flag, code) = when (currentLang) {
            "ru" -> Pair("🇷🇺", "RU")
            "de" -> Pair("🇩🇪", "DE")
            "fa" -> Pair("🇮🇷", "FA")
            "fr" -> Pair("🇫🇷", "FR")
            "tr" -> Pair("🇹🇷", "TR")
            "zh" -> Pair("🇨🇳", "ZH")
            else -> Pair("🇬🇧", "EN")
        }
        binding?.tvLangFlag?.text = flag
        binding?.tvLangCode?.text = code
    }

    /**
     * Builds the bottom sheet in code; the current language's row is highlighted with a check, and
     * tapping it only closes the sheet.
     */
    private fun showLanguagePicker() {

        val languages = listOf(
            LangOption("🇬🇧", "English",  "en"),
            LangOption("🇷🇺", "Русский",  "ru"),
            LangOption("🇩🇪", "Deutsch",  "de"),
            LangOption("🇮🇷", "فارسی",   "fa", "IR"),
            LangOption("🇫🇷", "Français", "fr"),
            LangOption("🇹🇷", "Türkçe",   "tr", "TR"),
            LangOption("🇨🇳", "中文",     "zh", "CN")
        )

        val dialogContext = requireContext()
        val currentLang = resources.configuration.locales[0].language
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(dialogContext)

        val container = LinearLayout(dialogContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 32, 0, 48)
        }

        val title = TextView(dialogContext).apply {
            text = getString(R.string.lang_title)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(32, 0, 32, 24)
        }
        container.addView(title)

        for (lang in languages) {
            val isSelected = lang.code == currentLang
            val row = LinearLayout(dialogContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(48, 20, 48, 20)
                isClickable = true
                isFocusable = true

                if (isSelected) {
                    setBackgroundColor(0x1500E5FF.toInt())
                } else {
                    val outValue = TypedValue()
                    dialogContext.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    background = ContextCompat.getDrawable(dialogContext, outValue.resourceId)
                }
            }

            val flag = TextView(dialogContext).apply {
                text = lang.flag
                textSize = 24f
                setPadding(0, 0, 20, 0)
            }

            val name = TextView(dialogContext).apply {
                text = lang.name
                textSize = 15f
                setTextColor(if (isSelected) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }

            val check = TextView(dialogContext).apply {
                text = if (isSelected) "✓" else ""
                textSize = 16f
                setTextColor(0xFF00E5FF.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }

            row.addView(flag)
            row.addView(name)
            row.addView(check)
            row.setOnClickListener {
                dialog.dismiss()
                if (lang.code != currentLang) {
                    setLanguage(lang.code, lang.region)
                }
            }

            container.addView(row)
        }

        val scrollView = android.widget.ScrollView(dialogContext).apply {
            addView(container)
        }

        val wrapper = LinearLayout(dialogContext).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF12121F.toInt())
            addView(View(dialogContext).apply {
                layoutParams = LinearLayout.LayoutParams(120, 6).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = 16
                    bottomMargin = 8
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f
                    setColor(0x55FFFFFF.toInt())
                }
            })
            addView(scrollView)
        }

        dialog.setContentView(wrapper)
        dialog.show()
    }

    /**
     * Needs a token; without one a toast asks the user to log in and nothing is sent.
     */
    private fun handleNothingWorksClicked() {
        val token = getUserToken() ?: ""
        if (token.isEmpty()) {
            Toast.makeText(context, R.string.msg_login_first, Toast.LENGTH_SHORT).show()
            return
        }

        val warningTitle = getString(R.string.nothing_works_warning_title)
        val warningMsg = getString(R.string.nothing_works_warning_msg)
        val yesText = getString(R.string.yes)
        val noText = getString(R.string.no)

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(warningTitle)
            .setMessage(warningMsg)
            .setPositiveButton(yesText) { _, _ -> sendNothingWorksReport(token) }
            .setNegativeButton(noText, null)
            .show()
    }

    private fun sendNothingWorksReport(token: String) {
        lifecycleScope.launch {
            try {
                // A failed geo lookup does not stop the report; IP and country are then reported
                // as "Unknown".
                val geoInfo: org.amnezia.awg.backend.api.GeoIpResponse? = try {
                    XTeleportClient.api.getGeoIp()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) { null }

                val realIp = geoInfo?.ip ?: "Unknown"
                val geoCountry = geoInfo?.countryCode ?: "Unknown"

                val modelInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
                val timeStamp = Date().toString()

                val reportText = getString(R.string.report_nothing_works_title) + "\n" +
                    getString(R.string.report_device) + ": $modelInfo\n" +
                    getString(R.string.report_datetime) + ": $timeStamp\n" +
                    getString(R.string.report_real_ip) + ": $realIp\n" +
                    getString(R.string.report_geo) + ": $geoCountry"

                XTeleportClient.api.createSupportTicketTolerant(
                    "Bearer $token",
                    org.amnezia.awg.backend.api.SupportTicketRequest(reportText)
                )

                val successTitle = getString(R.string.nothing_works_success_title)
                val successMsg = getString(R.string.nothing_works_success_msg)
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(successTitle)
                    .setMessage(successMsg)
                    .setPositiveButton("OK", null)
                    .show()

            } catch (e: CancellationException) {
                // The screen has gone; nothing is shown.
                throw e
            } catch (e: Exception) {
                showCensorshipDialog()
            }
        }
    }

    private fun showCensorshipDialog() {
        val title = getString(R.string.nothing_works_censorship_title)
        val message = getString(R.string.nothing_works_censorship_msg)
        val orderEsim = getString(R.string.nothing_works_btn_order_esim)
        val orderRdp = getString(R.string.nothing_works_btn_order_rdp)
        val close = getString(R.string.btn_close)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(orderEsim) { _, _ ->
                EsimDialogFragment().show(childFragmentManager, "esim")
            }
            .setNegativeButton(orderRdp) { _, _ ->
                RemoteBrowserDialogFragment().show(childFragmentManager, "browser")
            }
            .setNeutralButton(close, null)
            .show()
    }

    /**
     * Shows the first unacknowledged emergency alert, one at a time; the dialog cannot be
     * cancelled, so only acknowledging it closes it.
     */
    internal fun showNextSignal() {
        if (displayedSignalId != null) return
        if (!isAdded || !areThreatAlertsEnabled()) return

        val alerts = SignalStore.active(requireContext())
        val signal = alerts.firstOrNull { alert ->
            if (alert.acknowledged) return@firstOrNull false

            val isEmergency = alert.type in EMERGENCY_SIGNAL_TYPES || alert.forced_read
            isEmergency
        } ?: return

        // Forced-read alerts keep OK disabled until the text is scrolled to the bottom; text that
        // fits without scrolling counts as read.
        val mustScroll = signal.type == "forced_read" || signal.forced_read
        displayedSignalId = signal.id

        // Build a scrollable TextView so long messages can be read in full
        // on small screens.
        val textView = TextView(requireContext()).apply {
            text = signal.message ?: ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val scrollView = android.widget.ScrollView(requireContext()).apply {
            addView(textView)
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(signal.title ?: signal.type.replace('_', ' ').uppercase(Locale.ROOT))
            .setView(scrollView)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // Dismissal clears the displayed id and looks for the next emergency alert, so waiting
        // alerts are shown in sequence.
        dialog.setOnDismissListener {
            displayedSignalId = null
            // After an emergency dialog is dismissed, immediately check whether
            // another emergency signal is waiting.
            showNextSignal()
        }
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            // "Has the user reached the bottom?" If no scrolling is even
            // possible the content already fits the screen, so we treat
            // that as "bottom reached" and let them dismiss.
            val updateButtonState: () -> Unit = {
                val atBottom = !scrollView.canScrollVertically(1)
                positiveButton.isEnabled = !mustScroll || atBottom
            }
            updateButtonState()

            if (mustScroll) {
                positiveButton.isEnabled = false
                scrollView.viewTreeObserver.addOnScrollChangedListener { updateButtonState() }
                // Re-check after layout pass (text view may finish measuring
                // one frame after the dialog is shown).
                scrollView.post { updateButtonState() }
            }

            // Setting the button's listener after showing replaces AlertDialog's automatic
            // dismiss, so the dialog closes only when acknowledgement succeeds.
            positiveButton.setOnClickListener {
                positiveButton.isEnabled = false
                acknowledgeSignal(
                    signal.id,
                    onSuccess = { dialog.dismiss() },
                    onFailure = { updateButtonState() }   // re-enable only if still at bottom
                )
            }
        }
        dialog.show()
    }

    /**
     * Each alert contributes its non-blank title and message, with a blank line between alerts;
     * nothing is shown when there are none.
     */
    private fun showAllActiveSignals() {
        val alerts = SignalStore.active(requireContext())
        if (alerts.isEmpty()) return

        val message = alerts.joinToString("\n\n") { alert ->
            listOfNotNull(
                alert.title.takeUnless { it.isNullOrBlank() },
                alert.message.takeUnless { it.isNullOrBlank() }
            ).joinToString("\n")
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.notif_alert_title)
            .setMessage(message)
            .setPositiveButton(R.string.btn_close, null)
            .show()
    }

    /**
     * Without a cached token this fails at once, so the OK button's state is simply re-evaluated.
     */
    private fun acknowledgeSignal(signalId: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val appCtx = requireContext().applicationContext
        val token = userToken ?: run { onFailure() ; return }
        lifecycleScope.launch {
            AcknowledgeSignalAction(token, signalId, appCtx, this@TunnelListFragment, onSuccess, onFailure).execute()
        }
    }

    /**
     * Needs alerts enabled and a token; the time is recorded before the request, and success
     * replaces the stored alerts, while both outcomes redraw and try to show the next signal.
     */
    private suspend fun refreshSignalsNow() {
        if (!areThreatAlertsEnabled()) return

        val token = userToken ?: return
        lastSignalRefreshTime = System.currentTimeMillis()

        runCatching { XTeleportClient.api.getSignals("Bearer $token") }
            .onSuccess { response ->
                SignalStore.replace(requireContext(), response.alerts)
                updateModeUI()
                showNextSignal()
            }
            .onFailure { e ->
                // A cancelled refresh (the screen has gone) ends here too; it touches no view.
                if (e is CancellationException) throw e
                Log.w("TunnelListFragment", "Failed to refresh signals", e)
                updateModeUI()
                showNextSignal()
            }
    }

    /**
     * The listeners are removed and the loop stopped; failures to unregister, such as a receiver
     * that was never registered, are ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            requireContext().getSharedPreferences("xteleport_signals", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(signalsPreferenceListener)
            requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(remoteConfigPreferenceListener)
        } catch (_: Exception) {}
        timerActive = false
        fallbackJob?.cancel()
        backgroundDrawable?.stop()
        try { requireContext().unregisterReceiver(clashReceiver) } catch (_: Exception) {}
    }

    override fun onDestroyView() {
        // Stop any ongoing animations
        shieldRimAnimator?.cancel()
        shieldRimAnimator = null

        // Clear binding reference
        binding = null

        super.onDestroyView()
    }

    // ── Shield rim animation ────────────────────────────────────────────────

    private fun startShieldPulseAnimation() {
        // Clear any running animations on both cards
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()

        shieldRimAnimator?.cancel()

        // Animates only while the user wants a connection and either the last state was UP or
        // ClashService is running.
        if (!userWantsConnect || (lastKnownState != Tunnel.State.UP && !isServiceRunning(ClashService::class.java))) {
            return
        }

        // In HARD with the speed stats visible the stats shield pulses; otherwise the main shield
        // does.
        val useStats = currentMode == Mode.HARD && binding?.llSpeedStats != null && binding?.llSpeedStats?.visibility == View.VISIBLE
        
        val shieldToAnimate = if (useStats) binding?.cardProtectionIconStats else binding?.cardProtectionIcon

        val iconToShow = if (useStats) binding?.ivProtectionStatusStats else binding?.ivProtectionStatus
        iconToShow?.visibility = View.VISIBLE

        if (shieldToAnimate != null) {
            val strokePx = (2 * resources.displayMetrics.density).toInt().coerceAtLeast(2)
            shieldToAnimate.strokeWidth = strokePx
        }

        // The stroke colour cycles through four values every 1800 ms, repeating without end at a
        // linear pace until stopShieldRimAnimation or the next start cancels it.
        shieldRimAnimator = ValueAnimator.ofObject(
            android.animation.ArgbEvaluator(),
            0xFF00D778.toInt(),
            0xFF08D9F5.toInt(),
            0xFF7C5CFF.toInt(),
            0xFF00D778.toInt()
        ).apply {
            duration = 1800
            repeatCount = ValueAnimator.INFINITE
            interpolator = android.view.animation.LinearInterpolator()
            val localShieldToAnimate = shieldToAnimate

            addUpdateListener { anim ->
                localShieldToAnimate?.setStrokeColor(anim.animatedValue as Int)
            }
            start()
        }
    }

    private fun stopShieldRimAnimation() {
        shieldRimAnimator?.cancel()
        shieldRimAnimator = null
        
        // Clear leftover animations on both protection icons
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
    }

    /**
     * The guard flag brackets the programmatic change so the switch listener ignores it.
     */
    private fun syncInlineRedModeSwitch() {
        isSyncingRedModeSwitch = true
        binding?.switchRedModeInline?.isChecked = isRedModeActive
        isSyncingRedModeSwitch = false
    }

    /**
     * No-op when unchanged; turning fallback on while the switch is on reconnects after 600 ms,
     * while turning it off only reveals the server dropdown.
     */
    private fun handleFallbackChanged(isChecked: Boolean) {
        if (isFallbackEnabled == isChecked) return

        isFallbackEnabled = isChecked
        savePersistentData()

        binding?.serverDropdownTrigger?.visibility =
            if (currentMode != Mode.FAST && !isChecked) View.VISIBLE else View.GONE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE

        if (isChecked && binding?.tunnelSwitch?.isChecked == true) {
            lifecycleScope.launch {
                reconnectAfterPause(600)
            }
        }
    }

    /**
     * Country groups follow the active protocol, so switching protocol changes the list of
     * countries offered.
     */
    private fun availableCountryGroups(): List<RemoteKeyCountryGroup> {
        val nodeType = if (activeProtocol == Protocol.T1) NodeType.T1 else NodeType.T2
        return RemoteKeyUpdateManager.countryGroups(requireContext(), nodeType)
    }

    private fun availableCountries(): List<String> {
        return availableCountryGroups().map { it.countryCode }
    }

    /**
     * The list height is (count*70+8) dp capped at the smaller of 58% of the screen and 430 dp;
     * for 4 countries on a 2340 px screen at density 2.75 that is 792 px, under the 1182 px cap.
     */
    private fun showServerPickerDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_server_picker, null)
        val listContainer = dialogView.findViewById<LinearLayout>(R.id.server_picker_list)
        val scrollView = dialogView.findViewById<NestedScrollView>(R.id.server_picker_scroll)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogView)
            .create()

        fun select(country: String) {
            selectCountry(country)
            dialog.dismiss()
        }

        populateCountryRows(listContainer, ::select)
        dialogView.findViewById<View>(R.id.btn_close_server_picker).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnShowListener {
            val density = resources.displayMetrics.density
            val screenHeight = resources.displayMetrics.heightPixels
            val contentHeight = ((availableCountries().size * 70 + 8) * density).toInt()
            val maxHeight = minOf((screenHeight * 0.58f).toInt(), (430 * density).toInt())
            scrollView.layoutParams = scrollView.layoutParams.apply {
                height = minOf(contentHeight, maxHeight)
            }
            dialog.window?.apply {
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                setDimAmount(0.78f)
            }
            dialogView.alpha = 0f
            dialogView.translationY = 16 * density
            dialogView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        dialog.show()
    }

    /**
     * If the selected country is not offered for the active protocol, the first one is taken and
     * applied; with fallback on, the highlight follows the country of the current slot instead.
     */
    private fun populateCountryRows(container: LinearLayout, onSelected: (String) -> Unit) {
        container.removeAllViews()
        val groups = availableCountryGroups()
        val countries = groups.map { it.countryCode }
        if (selectedCountry !in countries) {
            selectedCountry = countries.firstOrNull()
            applySelectedCountry()
        }
        val context = requireContext()
        val density = resources.displayMetrics.density
        val selected = if (isFallbackEnabled) currentCountryKey() else selectedCountry

        for (group in groups) {
            val country = group.countryCode
            val isSelected = selected == country
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (62 * density).toInt()
                ).apply {
                    bottomMargin = (8 * density).toInt()
                }
                setPadding((12 * density).toInt(), 0, (10 * density).toInt(), 0)
                isClickable = true
                isFocusable = true
                this.isSelected = isSelected
                background = RippleDrawable(
                    ColorStateList.valueOf(0x3308D9F5),
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 16 * density
                        if (isSelected) {
                            setColor(0x2208D9F5)
                            setStroke((1.5f * density).toInt(), 0xFF08D9F5.toInt())
                        } else {
                            setColor(0xEB081D26.toInt())
                            setStroke((1 * density).toInt(), 0x4091B4BF)
                        }
                    },
                    null
                )
                setOnClickListener { onSelected(country) }
                contentDescription = if (isSelected) {
                    "${localizedCountryName(country)}, ${getString(R.string.server_picker_current)}"
                } else {
                    localizedCountryName(country)
                }
            }

            val flagBadge = MaterialCardView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (32 * density).toInt(),
                    (32 * density).toInt()
                )
                radius = 16 * density
                cardElevation = 0f
                setCardBackgroundColor(0xFF071D26.toInt())
                strokeWidth = (1 * density).toInt()
                strokeColor = 0x4091B4BF
            }
            flagBadge.addView(TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER }
                text = countryFlag(country)
                textSize = 15f
            })
            row.addView(flagBadge)

            row.addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = (12 * density).toInt() }
                text = localizedCountryName(country)
                setTextColor(0xFFF4F7F8.toInt())
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })

            if (isSelected) {
                row.addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        (24 * density).toInt()
                    ).apply {
                        marginStart = (6 * density).toInt()
                        marginEnd = (8 * density).toInt()
                    }
                    gravity = Gravity.CENTER
                    setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                    text = getString(R.string.server_picker_current).uppercase(Locale.getDefault())
                    setTextColor(0xFF00D778.toInt())
                    textSize = 9f
                    setTypeface(null, Typeface.BOLD)
                    background = GradientDrawable().apply {
                        cornerRadius = 10 * density
                        setColor(0x2200D778)
                        setStroke(maxOf(1, density.toInt()), 0xFF00D778.toInt())
                    }
                })
            }

            row.addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                text = resources.getQuantityString(
                    R.plurals.server_keys_count,
                    group.count,
                    group.count
                )
                setTextColor(0xFF9BA9AF.toInt())
                textSize = 11f
                gravity = Gravity.END
            })

            container.addView(row)
        }
    }

    /**
     * Codes listed here use app strings; others use the platform display name in the current
     * locale, or the code itself if that name is blank.
     */
    private fun localizedCountryName(countryCode: String): String {
        return when (countryCode) {
            "DE" -> getString(R.string.country_germany)
            "FR" -> getString(R.string.country_france)
            "NL" -> getString(R.string.country_netherlands)
            "US" -> getString(R.string.country_usa)
            "JP" -> getString(R.string.country_japan)
            "SG" -> getString(R.string.country_singapore)
            "KZ" -> getString(R.string.country_kazakhstan)
            "ZZ" -> getString(R.string.country_unknown)
            else -> Locale("", countryCode).getDisplayCountry(resources.configuration.locales[0])
                .ifBlank { countryCode }
        }
    }

    /**
     * Red mode gives null; with fallback off the selected country is returned; otherwise the group
     * containing the current slot, e.g. index 4 with DE slots [2,3,4] gives DE, and "ZZ" when no
     * group matches.
     */
    private fun currentCountryKey(): String? {
        if (isRedModeActive) return null
        if (!isFallbackEnabled) return selectedCountry
        val currentIndex = if (activeProtocol == Protocol.T1) fastConfigIndex else hardConfigIndex
        return availableCountryGroups()
            .firstOrNull { currentIndex in it.slots }
            ?.countryCode
            ?: "ZZ"
    }

    /**
     * ZZ or any code not two letters long gets the fixed fallback flag; "fr" becomes two regional
     * indicator characters that render as a flag.
     */
    private fun countryFlag(countryCode: String): String {
        val code = countryCode.uppercase(Locale.ROOT)
        if (code == "ZZ" || code.length != 2) return "\uD83C\uDFF3\uFE0F"
        // Shift each letter into the Unicode regional indicator symbols
        return code.map { Character.toChars(it.code + 127397) }
            .joinToString("") { String(it) }
    }

    /**
     * Does nothing with fallback on; otherwise it picks the selected country's group, or the first
     * one, and sets the active protocol's index to a random slot of it, leaving indexes unchanged
     * when there are no groups.
     */
    private fun applySelectedCountry() {
        if (isFallbackEnabled) return
        val groups = availableCountryGroups()
        val selectedGroup = groups.firstOrNull { it.countryCode == selectedCountry } ?: groups.firstOrNull()
        selectedCountry = selectedGroup?.countryCode
        val index = selectedGroup?.slots?.randomOrNull()
        if (index != null && activeProtocol == Protocol.T1) fastConfigIndex = index
        if (index != null && activeProtocol == Protocol.T2) hardConfigIndex = index
        savePersistentData()
    }

    /**
     * Choosing a country always leaves red mode and turns fallback off, then reconnects after 600
     * ms if the switch is on.
     */
    private fun selectCountry(country: String) {
        // 1. Выключаем любой активный 3-й уровень
        isRedModeActive = false
        isFallbackEnabled = false
        
        // 2. Обновляем настройку
        selectedCountry = country
        applySelectedCountry()
        savePersistentData()
        updateModeUI()
        
        // 3. Переподключаемся
        if (binding?.tunnelSwitch?.isChecked == true) {
            lifecycleScope.launch {
                reconnectAfterPause(600)
            }
        }
    }

    /**
     * Guests and users without a tariff get an explanation dialog, and the inline switch is reset
     * first so it does not stay checked.
     */
    private fun showRedModeDialog() {
        // 1. АВТОРИЗАЦИЯ (3-Я СТУПЕНЬ ЗАБЛОКИРОВАНА)
        if (isGuestMode) {
            syncInlineRedModeSwitch()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_alert_auth_required_title)
                .setMessage(R.string.red_alert_auth_required_message)
                .setPositiveButton(R.string.red_alert_auth_login) { _, _ ->
                    AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
                }
                .setNegativeButton(R.string.red_alert_auth_register) { _, _ ->
                    AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
                }
                .setNeutralButton(R.string.btn_cancel, null)
                .show()
            return
        }

        // 2. ПРОВЕРКА ТАРИФА
        if (!hasActiveTariff) {
            syncInlineRedModeSwitch()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_mode_premium_only_title)
                .setMessage(R.string.red_mode_premium_only_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        // 3. ВЫБОР ПРОТОКОЛА
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.red_alert_choice_title)
            .setMessage(getString(R.string.red_mode_warning_msg) + "\n\n" + getString(R.string.red_alert_choice_message, 3))
            .setPositiveButton(R.string.red_alert_choice_total, null)
            .setNegativeButton(R.string.red_alert_choice_fast, null)
            .setCancelable(false)
            .create()

        // The buttons are wired after show because getButton returns them only then; choiceMade is
        // shared with RedModeChoiceJob so that only one of the timer or a tap acts.
        dialog.show()

        // 4. ТАЙМЕР ВЫБОРА ПО УМОЛЧАНИЮ
        val choiceMade = AtomicBoolean()
        val choiceTimerJob = lifecycleScope.launch {
            RedModeChoiceJob(dialog, this@TunnelListFragment, choiceMade).run(this)
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (choiceMade.get()) return@setOnClickListener
            choiceMade.set(true)
            choiceTimerJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T2)
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            if (choiceMade.get()) return@setOnClickListener
            choiceMade.set(true)
            choiceTimerJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T1)
        }
    }

    /**
     * Chooses a random russia_ tunnel, or russia_moscow when there is none, shows UP at once,
     * waits for a full teardown, then connects unless the user cancelled meanwhile.
     */
    fun activateRedMode(protocol: Protocol) {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = lifecycleScope.launch { try {
            val russiaTunnels = Application.getTunnelManager().getTunnels()
                .map { it.tunnelName }
                .filter { it.startsWith("russia_") }
            val targetTunnel = russiaTunnels.randomOrNull() ?: "russia_moscow"

            isRedModeActive = true
            selectedRussiaTunnelName = targetTunnel
            activeProtocol = protocol
            userWantsConnect = true
            savePersistentData()
            updateModeUI()
            binding?.tunnelSwitch?.setCheckedInternal(true)
            updateBreakerState(Tunnel.State.UP)

            // userWantsConnect is already true, so the teardown's final step does not switch the
            // UI off.
            val disconnectJob = disconnectAll()
            disconnectJob.join()
            if (!userWantsConnect) return@launch
            
            connectWithActiveProtocol()
            // Запускаем фоновый мониторинг
            startFallbackMonitoring()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("TunnelList", "Failed to activate Red Mode", e)
            isRedModeActive = false
            savePersistentData()
            syncInlineRedModeSwitch()
        }}
    }

    /**
     * When red mode is not active it only resyncs the switch; otherwise the reconnect decision is
     * taken before the fields change.
     */
    private fun deactivateRedMode() {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        if (!isRedModeActive) {
            syncInlineRedModeSwitch()
            return
        }

        val shouldReconnect = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
            isConnectionActuallyActive()
        )

        isRedModeActive = false
        selectedRussiaTunnelName = "russia_moscow" // Сбрасываем на дефолт
        
        // FAST returns to fallback with a locale-chosen protocol and random slot; HARD keeps its
        // protocol and indexes.
        if (currentMode == Mode.FAST) {
            isFallbackEnabled = true
            activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
            if (activeProtocol == Protocol.T2) {
                hardConfigIndex = (0 until hardConfigCount()).random()
            } else {
                fastConfigIndex = (0 until fastConfigCount()).random()
            }
        }
        savePersistentData()
        updateModeUI()

        if (shouldReconnect) {
            redModeTransitionJob = lifecycleScope.launch {
                val disconnectJob = disconnectAll()
                disconnectJob.join()
                if (!userWantsConnect) return@launch
                connectWithActiveProtocol()
            }
        } else {
            userWantsConnect = false
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
            savePersistentData()
        }
    }

    /**
     * Errors give an empty list, so rotateConnection keeps the current tunnel and only reconnects.
     */
    private suspend fun getRussiaTunnelNames(): List<String> {
        return try {
            Application.getTunnelManager().getTunnels().map { it.tunnelName }.filter { it.startsWith("russia_") }
        } catch (e: Exception) { emptyList() }
    }

    private fun updateBottomStatus() {
    }
}

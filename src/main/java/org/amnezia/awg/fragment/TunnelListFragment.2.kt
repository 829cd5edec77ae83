package org.amnezia.awg.fragment

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.widget.HorizontalSwipeLayout
import org.amnezia.awg.worker.RemoteKeyUpdateManager

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null
    internal var userWantsConnect = false
    private var isSyncingRedModeSwitch = false

    private var isGuestMode = true
    private var currentMode = Mode.FAST
    private var activeProtocol = Protocol.T1
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    internal var isRedModeActive = false
    internal var isFallbackEnabled = true

    private var connectionJob: Job? = null

    private fun setupListeners() {
        binding?.btnModeStandard?.setOnClickListener { selectDisplayMode(Mode.FAST) }
        binding?.btnModePro?.setOnClickListener { selectDisplayMode(Mode.HARD) }
        binding?.btnLangSelector?.setOnClickListener { showLanguagePicker() }

        binding?.tvMarqueeStatus?.setOnClickListener { showAllActiveSignals() }
        binding?.breakerContainer?.setOnClickListener { handleCentralPowerClick() }

        binding?.btnLeftAction?.setOnClickListener {
            if (isGuestMode) AuthDialogFragment.newInstance(false)
                .show(childFragmentManager, "auth")
            else BillingDialogFragment().show(childFragmentManager, "billing")
        }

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
            // A gap of more than 2000 ms starts a new sequence at 1. Taps 1.5 s apart keep
            // counting.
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

    private fun setupModeSwipes() {
        binding?.mainContainer?.setOnSwipe { direction ->
            when (direction) {
                HorizontalSwipeLayout.Direction.LEFT -> selectDisplayMode(Mode.HARD)
                HorizontalSwipeLayout.Direction.RIGHT -> selectDisplayMode(Mode.FAST)
            }
        }
    }

    private fun selectDisplayMode(mode: Mode) {
        // Guests cannot use HARD from either a button or a swipe. Refreshing the buttons puts the
        // UI back on the current mode.
        if (mode == Mode.HARD && isGuestMode) {
            Toast.makeText(context, R.string.extended_mode_registered_only, Toast.LENGTH_LONG).show()
            updateModeButtons()
            return
        }

        if (currentMode != mode) {
            switchMode(mode)
        } else {
            // Reselecting the current mode only redraws the buttons and does not switch again.
            updateModeButtons()
        }
    }

    private fun isRussianLocale(): Boolean =
        resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    /**
     * Any two-letter value is only uppercased, not checked. Null, empty and unrecognised names all
     * map to "FR".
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

    private fun setupProtocolToggleGroup() {
        val clickListener = View.OnClickListener { view ->
            if (isRedModeActive) return@OnClickListener // Блокируем при RED MODE

            // Evaluated before the protocol or slot changes, so the reconnect decision reflects
            // the connection as it was when the button was tapped.
            val shouldRestartAfterSwitch = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
                userWantsConnect = userWantsConnect,
                switchChecked = binding?.tunnelSwitch?.isChecked == true,
                connectionActuallyActive = isConnectionActuallyActive()
            )

            val targetProtocol = when (view.id) {
                R.id.btn_fast_mode -> Protocol.T1
                R.id.btn_hard_mode -> Protocol.T2
                else -> activeProtocol
            }

            // When fallback is off, the slot index is left unchanged and the selected country is
            // applied instead.
            if (targetProtocol != activeProtocol) {
                activeProtocol = targetProtocol
                if (targetProtocol == Protocol.T1) {
                    // Switching protocol starts from a random slot. This needs at least one
                    // available slot, because random() on an empty range throws.
                    if (isFallbackEnabled) fastConfigIndex = (0 until fastConfigCount()).random() else applySelectedCountry()
                } else {
                    if (isFallbackEnabled) hardConfigIndex = (0 until hardConfigCount()).random() else applySelectedCountry()
                }
            } else {
                if (activeProtocol == Protocol.T1) {
                    // Tapping the already active protocol moves to the next slot and wraps around;
                    // with 3 slots, index 2 becomes 0. A count of zero would throw on the modulo.
                    if (isFallbackEnabled) fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount() else applySelectedCountry()
                } else {
                    if (isFallbackEnabled) hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount() else applySelectedCountry()
                }
            }

            savePersistentData()

            if (shouldRestartAfterSwitch) {
                // Cancelling the previous job keeps only one reconnect running when taps come
                // quickly.
                connectionJob?.cancel()
                connectionJob = lifecycleScope.launch {
                    reconnectAfterModeChange()
                }
            } else {
                // Without a restart, the user's intent to connect is cleared and the breaker is
                // shown as down.
                userWantsConnect = false
                binding?.tunnelSwitch?.setCheckedInternal(false)
                updateBreakerState(Tunnel.State.DOWN)
                // Saved again so the cleared connect intent is persisted along with the slot
                // change.
                savePersistentData()
            }
            updateModeUI()
        }

        binding?.btnFastMode?.setOnClickListener(clickListener)
        binding?.btnHardMode?.setOnClickListener(clickListener)
    }

    private fun fastConfigCount(): Int =
        RemoteKeyUpdateManager.availableT1SlotCount(requireContext())

    private fun hardConfigCount(): Int =
        RemoteKeyUpdateManager.availableT2SlotCount(requireContext())

    companion object {}

    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }
}

package org.amnezia.awg.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.AnimatedGradientDrawable
import org.amnezia.awg.util.SignalStore
import java.util.Locale

class TunnelListFragment : Fragment() {

    private var binding: TunnelListFragmentBinding? = null

    private var shieldRimAnimator: android.animation.ValueAnimator? = null
    private var backgroundDrawable: AnimatedGradientDrawable? = null

    // ── Mode ─────────────────────────────────────────────────────────────────
    enum class Mode { FAST, HARD }
    private var currentMode = Mode.FAST

    // ── Threat signals ────────────────────────────────────────────────────────
    private var userToken: String? = null
    private var timerActive = false
    private var displayedSignalId: String? = null
    private var lastSignalRefreshTime = 0L

    // ── State tracking ────────────────────────────────────────────────────────
    private var lastKnownState: Tunnel.State? = null
    internal var isRedModeActive = false
    internal var userWantsConnect = false
    private var isSyncingRedModeSwitch = false
    private var fallbackJob: kotlinx.coroutines.Job? = null

    private val clashReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isAdded) {
                updateModeUI()
            }
        }
    }

    private val signalsPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "alerts") {
                if (isAdded) {
                    updateModeUI()
                    showNextSignal()
                }
            }
        }

    private val remoteConfigPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "tunnel" || key == "control") {
                if (isAdded) {
                    updateModeUI()
                }
            }
        }

    companion object {
        private val EMERGENCY_SIGNAL_TYPES = setOf(
            "emergency_banner", "acknowledgement_modal", "forced_read", "government_blocking"
        )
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

    internal fun showNextSignal() {
        // Only one signal dialog is shown at a time; the dismiss listener clears this id and then
        // chains to the next waiting signal.
        if (displayedSignalId != null) return
        if (!isAdded || !areThreatAlertsEnabled()) return

        val alerts = SignalStore.active(requireContext())
        // Only unacknowledged signals of an emergency type, or ones flagged forced_read, get a
        // blocking dialog here. Other active alerts appear only in the list built by
        // showAllActiveSignals.
        val signal = alerts.firstOrNull { alert ->
            if (alert.acknowledged) return@firstOrNull false

            val isEmergency = alert.type in EMERGENCY_SIGNAL_TYPES || alert.forced_read
            isEmergency
        } ?: return

        val mustScroll = signal.type == "forced_read" || signal.forced_read
        displayedSignalId = signal.id

        // Build a scrollable TextView so long messages can be read in full
        // on small screens.
        val textView = android.widget.TextView(requireContext()).apply {
            text = signal.message ?: ""
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
            // 24dp sides and 12dp top and bottom. At density 2 that is 48px and 24px.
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

        // Together with setCancelable(false), this means back presses and outside taps never close
        // the dialog. Only an acknowledged OK does.
        dialog.setCanceledOnTouchOutside(false)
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
                // Starts disabled so OK cannot be tapped before a measured layout confirms the
                // bottom was reached.
                positiveButton.isEnabled = false
                scrollView.viewTreeObserver.addOnScrollChangedListener { updateButtonState() }
                // Re-check after layout pass (text view may finish measuring
                // one frame after the dialog is shown).
                scrollView.post { updateButtonState() }
            }

            // Replacing the click listener stops the dialog's automatic dismiss. The dialog stays
            // open until the server acknowledges, and the button is disabled meanwhile so a second
            // tap cannot send a duplicate request.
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

    private fun acknowledgeSignal(signalId: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Taken before the coroutine starts, so storing the acknowledgement does not need the
        // fragment to still be attached.
        val appCtx = requireContext().applicationContext
        // Without a token no request is sent, and the failure path runs at once.
        val token = userToken ?: run { onFailure() ; return }
        lifecycleScope.launch {
            runCatching { XTeleportClient.api.acknowledgeSignal("Bearer $token", signalId) }
                .onSuccess {
                    SignalStore.acknowledge(appCtx, signalId)
                    onSuccess()
                }
                .onFailure { e ->
                    Log.w("TunnelListFragment", "Failed to acknowledge signal", e)
                    onFailure()
                }
        }
    }

    private suspend fun refreshSignalsNow() {
        if (!areThreatAlertsEnabled()) return

        val token = userToken ?: return
        // Set before the request, so failed attempts also count as a refresh.
        lastSignalRefreshTime = System.currentTimeMillis()

        runCatching { XTeleportClient.api.getSignals("Bearer $token") }
            .onSuccess { response ->
                SignalStore.replace(requireContext(), response.alerts)
                updateModeUI()
                showNextSignal()
            }
            .onFailure { e ->
                Log.w("TunnelListFragment", "Failed to refresh signals", e)
                updateModeUI()
                showNextSignal()
            }
    }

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
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // so that case is ignored.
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

        // The rim only pulses while the user wants a connection and either the tunnel is UP or
        // ClashService is running. Otherwise both cards are left without animation.
        if (!userWantsConnect || (lastKnownState != Tunnel.State.UP && !isServiceRunning(ClashService::class.java))) {
            return
        }

        // In HARD mode with the speed-stats row visible, the stats card is animated instead of the
        // main card.
        val useStats = currentMode == Mode.HARD && binding?.llSpeedStats != null && binding?.llSpeedStats?.visibility == View.VISIBLE
        
        val shieldToAnimate = if (useStats) binding?.cardProtectionIconStats else binding?.cardProtectionIcon

        val iconToShow = if (useStats) binding?.ivProtectionStatusStats else binding?.ivProtectionStatus
        iconToShow?.visibility = View.VISIBLE

        if (shieldToAnimate != null) {
            // 2dp, but never under 2px. For example, density 0.75 gives 1px, raised to 2, and
            // density 3 gives 6px.
            val strokePx = (2 * resources.displayMetrics.density).toInt().coerceAtLeast(2)
            shieldToAnimate.strokeWidth = strokePx
        }

        // The first and last colours match, so each repeat loops without a jump. Each cycle takes
        // 1800 ms at a linear pace.
        shieldRimAnimator = android.animation.ValueAnimator.ofObject(
            android.animation.ArgbEvaluator(),
            0xFF00D778.toInt(),
            0xFF08D9F5.toInt(),
            0xFF7C5CFF.toInt(),
            0xFF00D778.toInt()
        ).apply {
            duration = 1800
            repeatCount = android.animation.ValueAnimator.INFINITE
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

    private fun syncInlineRedModeSwitch() {
        // The flag is true only while isChecked is being set here, so code that reacts to the
        // switch can tell this programmatic sync apart from a user tap.
        isSyncingRedModeSwitch = true
        binding?.switchRedModeInline?.isChecked = isRedModeActive
        isSyncingRedModeSwitch = false
    }

}

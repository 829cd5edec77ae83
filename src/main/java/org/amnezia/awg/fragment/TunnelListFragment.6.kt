package org.amnezia.awg.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.util.DailyTimeLimit

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null

    private var currentMode: Mode = Mode.FAST
    private var activeProtocol: Protocol = Protocol.T1
    
    private var isGuestMode = true
    private var hasActiveTariff = false
    internal var isFallbackEnabled = true
    private var userCountry: String? = null
    internal var isRedModeActive = false
    private var lastClashRx: Long = 0 // Для Clash
    private var lastClashTx: Long = 0
    private var lastAmneziaRx: Long = 0 // Для AmneziaWG
    private var lastAmneziaTx: Long = 0
    internal var userWantsConnect = false

    enum class Mode {
        FAST,
        HARD
    }

    enum class Protocol {
        T1,
        T2
    }

    private fun resetStats() {
        // The counters return to zero so the next speed reading does not compare against an old
        // session.
        lastClashRx = 0L
        lastClashTx = 0L
        lastAmneziaRx = 0L
        lastAmneziaTx = 0L
        binding?.downloadSpeed?.text = "0 B"
        binding?.uploadSpeed?.text = "0 B"
    }

    private fun switchMode(mode: Mode) {
        // Picking the current mode again does nothing, so no reconnect is triggered.
        if (currentMode == mode) return

        // In red mode only the choice is stored and shown; the connection is neither restarted nor
        // turned off.
        if (isRedModeActive) {
            currentMode = mode
            savePersistentData()
            updateModeUI()
            return
        }
        // Evaluated before currentMode changes, so the decision reflects the connection state of
        // the mode being left.
        val shouldReconnectOtherMode = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
            isConnectionActuallyActive()
        )

        currentMode = mode

    // FAST always turns fallback back on. In both modes a Russian locale picks T2, otherwise T1.
    if (mode == Mode.FAST) {
        isFallbackEnabled = true
        activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
    } else {
        activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
    }

    savePersistentData()
        updateModeUI()

        if (shouldReconnectOtherMode) {
            lifecycleScope.launch {
                disconnectAll()
                // The 600 ms pause lets the old tunnel finish going down before the new protocol
                // connects.
                delay(600)
                connectWithActiveProtocol()
            }
        } else {
            // If no reconnect is due, the switch is cleared and the state forced to DOWN, so the
            // new mode never starts up on its own.
            userWantsConnect = false
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(org.amnezia.awg.backend.Tunnel.State.DOWN)
            savePersistentData()
        }
    }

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

    private fun syncDashboardVisibilities() {
        binding?.cardProtectionIcon?.clearAnimation()
        binding?.cardProtectionIconStats?.clearAnimation()
        val connectedUiIsReal = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive()
        )
        val typeCode = userCountry
        val isRuUser = typeCode != null && typeCode.equals("RU", ignoreCase = true)
        // True only outside red mode, and then either for a non-RU user or while the connected UI
        // is real.
        val forceServiceMonitoring = !isRedModeActive && (!isRuUser || connectedUiIsReal)
        // A result of -1 means there is no daily limit.
        val hasDailyLimit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode) != -1

        if (currentMode == Mode.FAST) {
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

            // Checkers hide only when disconnected with monitoring forced. A disconnected RU user,
            // or red mode, still sees them.
            if (!connectedUiIsReal && forceServiceMonitoring) {
                binding?.connectionCheckerLayout?.visibility = View.GONE
                binding?.checkerHorizontalDivider?.visibility = View.GONE
            } else {
                binding?.connectionCheckerLayout?.visibility = View.VISIBLE
                binding?.checkerHorizontalDivider?.visibility = View.VISIBLE
            }
        }

        if (connectedUiIsReal) {
            // Posted so the pulse starts after the visibility changes above have been applied.
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    private fun syncCensorshipAndCheckers() {
        val connectedUiIsReal = ConnectionTransitionPolicy.shouldRenderConnectedUi(
            userWantsConnect,
            isConnectionActuallyActive()
        )
        val typeCode = userCountry
        val isRuUser = typeCode != null && typeCode.equals("RU", ignoreCase = true)

        // Blue and yellow dim to 0x22 alpha, red stays fully opaque, and every service checker is
        // marked unavailable.
        if (isRedModeActive || (isRuUser && !connectedUiIsReal)) {
            binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(0x2200E5FF)
            binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(0x22FFD600)
            // This literal is over Int.MAX_VALUE and so is a Long, hence toInt(). The 0x22 values
            // fit in an Int as written.
            binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(0xFFFF4D4F.toInt())
            updateServiceCheckerUI("x", false)
            updateServiceCheckerUI("youtube", false)
            updateServiceCheckerUI("instagram", false)
            updateServiceCheckerUI("telegram", false)
        } else {
            // In FAST mode the dots keep whatever tint they had.
            if (currentMode != Mode.FAST) {
                val lastRisk = requireContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                    .getString("CENSORSHIP_LEVEL", "light_blue") ?: "light_blue"
                binding?.dotCensorshipBlue?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("blue", ignoreCase = true)) 0xFF00E5FF.toInt() else 0x2200E5FF)
                binding?.dotCensorshipYellow?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("yellow", ignoreCase = true)) 0xFFFFD600.toInt() else 0x22FFD600)
                binding?.dotCensorshipRed?.backgroundTintList = ColorStateList.valueOf(if (lastRisk.contains("red", ignoreCase = true)) 0xFFFF4D4F.toInt() else 0x22FF4D4F)
            }
            if (connectedUiIsReal) {
                runServiceCheckers()
            }
        }
    }
}

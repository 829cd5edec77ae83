package org.amnezia.awg.fragment

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NotificationHelper

class TunnelListFragment : Fragment() {

    enum class Mode { FAST, HARD }

    internal var binding: TunnelListFragmentBinding? = null
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0
    private var hasActiveTariff = false
    private var isGuestMode = true
    private var currentMode = Mode.FAST
    internal var isRedModeActive = false
    internal var isFallbackEnabled = true
    private var lastKnownState: Tunnel.State? = null
    internal var userWantsConnect = false
    private var usedSeconds = 0

    private fun updateBreakerState(state: Tunnel.State) {
        lastKnownState = state
        val isUp = state == Tunnel.State.UP

        // Exactly one of the two breaker images is opaque at a time.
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
            // Resets scale left by a stopped pulse before restyling.
            shieldCard?.scaleX = 1f
            shieldCard?.scaleY = 1f
            shieldCard?.strokeColor = if (isUp) 0xFF00D778.toInt() else 0xFFFF4D55.toInt()
            // Converts dp to px. The minimum of 1 keeps the stroke visible at low density, e.g.
            // 1.5 × 0.75 = 1.125, which becomes 1 px.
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

        // Guests get no listeners, so the server picker cannot be opened.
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

        // Only warns on a drop while the user still wants to be connected, not after a manual
        // disconnect.
        if (state == Tunnel.State.DOWN && userWantsConnect) {
            NotificationHelper.showSystemNotification(requireContext(), "CONNECTION_DROP")
        }

        syncCensorshipAndCheckers()
        if (isUp) {
            // Posted so the pulse starts after the current view updates are queued.
            binding?.root?.post { startShieldPulseAnimation() }
        } else {
            stopShieldRimAnimation()
        }
    }

    private fun getCurrentCountryName(): String {
        if (isRedModeActive) return localizedCountryName("RU")
        // "ZZ" is used when no country key is set.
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

    private fun currentCountryFlag(): String {
        if (isRedModeActive) return "🇷🇺"
        return countryFlag(currentCountryKey() ?: "")
    }

    private fun updateDailyLimitStatus() {
        val limit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
        // -1 means no daily limit applies, so the label is hidden.
        if (limit == -1) {
            binding?.tvDailyLimitRemaining?.isVisible = false
            return
        }
        // Clamped so overuse never shows a negative time, e.g. limit 3600, used 3725 gives 0, and
        // remaining 125 gives 2 min 5 s.
        val remaining = (limit - usedSeconds).coerceAtLeast(0)
        val minutes = remaining / 60
        val seconds = remaining % 60
        binding?.tvDailyLimitRemaining?.apply {
            isVisible = true
            text = getString(R.string.daily_limit_status, limit / 60, minutes, seconds)
            // Turns red in the last minute.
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

    private fun formatVolume(bytes: Float): String {
        // Locale.US keeps a dot as the decimal separator, e.g. 1536 bytes gives "1.5 KB".
        if (bytes >= 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024f * 1024f))
        }
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f)
        }
        // Below 1 KB, the fraction is dropped.
        return "${bytes.toInt()} B"
    }

    private fun changeServer() {
        // Cleared first so the name and flag come from the current country key, not the fixed RU
        // values.
        isRedModeActive = false
        // With fallback off, the chosen country is applied instead of cycling through configs.
        if (!isFallbackEnabled) {
            applySelectedCountry()
        } else {
            if (currentMode == Mode.HARD) {
                // The count must be positive. The index wraps to 0 after the last config, e.g.
                // index 2 of 3 becomes 0.
                hardConfigIndex = (hardConfigIndex + 1) % hardConfigCount()
            } else {
                fastConfigIndex = (fastConfigIndex + 1) % fastConfigCount()
            }
        }
        savePersistentData()
        updateModeUI()
        if (binding?.tunnelSwitch?.isChecked == true) {
            // Only reconnects if the switch is on, tearing down first and waiting 600 ms before
            // starting the new connection.
            lifecycleScope.launch {
                disconnectAll()
                delay(600)
                connectWithActiveProtocol()
            }
        }
    }

}

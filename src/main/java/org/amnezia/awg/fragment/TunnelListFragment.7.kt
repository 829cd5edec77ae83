package org.amnezia.awg.fragment

import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import android.view.ViewGroup
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.SignalStore

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null

    private var isRedModeActive = false

    enum class Mode { FAST, HARD }

    private var isGuestMode = true

    private var currentMode = Mode.FAST

    private var isFallbackEnabled = true

    private fun updateModeUI() {
        val isFast = currentMode == Mode.FAST

        // Entering FAST always turns fallback back on and saves it, so FAST is never stored with
        // fallback off. Because this runs first, the server dropdown trigger below is always
        // hidden in FAST.
        if (isFast && !isFallbackEnabled) { isFallbackEnabled = true; savePersistentData() }
        
        val metrics = resources.displayMetrics
        val dp = metrics.density
        // Screen size in dp. For example, 2400 px tall at density 3.0 gives 800 dp: not
        // ultra-compact (above 760), and a top base margin of 20 (below 900).
        val heightDp = metrics.heightPixels / dp
        val widthDp = metrics.widthPixels / dp

        // Для крайне низких или очень узких экранов (ультра-компактный режим)
        val ultraCompact = heightDp <= 760f || widthDp < 360f

        // Используем универсальное хранилище для определения активных угроз
        val threatAlertsEnabled = areThreatAlertsEnabled()
        val activeSignals = if (threatAlertsEnabled) SignalStore.active(requireContext()) else emptyList()
        // Only signals with a non-blank title become marquee labels. If alerts are off or no title
        // remains, the text is empty and the marquee is hidden.
        val threatSignals = activeSignals.mapNotNull { it.title?.takeIf { t -> t.isNotBlank() } }
        
        val labelsText = threatSignals.joinToString(" • ")
        val hasLabels = labelsText.isNotEmpty()
        val marqueeHeight = if (hasLabels) {
            binding?.tvMarqueeStatus?.visibility = View.VISIBLE
            binding?.tvMarqueeStatus?.text = labelsText
            binding?.tvMarqueeStatus?.isSelected = true 
            // These 32 dp for the visible marquee are added to the top navigation margin below; a
            // hidden marquee adds 0.
            32 
        } else {
            binding?.tvMarqueeStatus?.visibility = View.GONE
            0
        }

        // TOP NAV - отступ зависит от высоты экрана и бегущей строки угроз
        val topLp = binding?.topNavigationBar?.layoutParams as? ViewGroup.MarginLayoutParams
        val baseMargin = if (ultraCompact) 10 else if (heightDp < 900f) 20 else 28
        // For example, a base of 20 plus 32 for the marquee at density 3.0 gives 156 px.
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
            // Under 700 dp the disclaimer shows only in FAST, at 8sp with a 4 dp bottom margin.
            // Otherwise it shows at 9sp with 12 dp. It is never shown outside guest mode.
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

        val breakerLp = binding?.breakerContainer?.layoutParams as? ConstraintLayout.LayoutParams
        // Cleared on every call so that no aspect ratio applies to the width and height set in
        // either branch below.
        breakerLp?.dimensionRatio = null
        if (ultraCompact) {
            binding?.breakerImageOff?.visibility = View.GONE
            binding?.breakerImageOn?.visibility = View.GONE
            binding?.roundSwitchCard?.visibility = View.VISIBLE
            // In ultra-compact mode the round card replaces both breaker images and takes the
            // central power click. The other branch removes this listener while the card is
            // hidden.
            binding?.roundSwitchCard?.setOnClickListener { handleCentralPowerClick() }
            
            breakerLp?.width = (96 * dp).toInt()
            breakerLp?.height = (96 * dp).toInt()
            breakerLp?.topMargin = (2 * dp).toInt()
        } else {
            binding?.breakerImageOff?.visibility = View.VISIBLE
            binding?.breakerImageOn?.visibility = View.VISIBLE
            binding?.roundSwitchCard?.visibility = View.GONE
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
        // In red mode the fallback row stays visible even in FAST, but shows only the exit button
        // instead of the label and switch.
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
        // Red mode is offered as a button in HARD and as an inline switch in FAST, and in neither
        // mode outside a Russian locale.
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
            // FAST uses 16 dp on all four sides. HARD uses 8 dp with 16 dp at the bottom.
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

        // Typography uses its own 840 dp threshold, separate from the 700, 760 and 900 dp limits
        // used above.
        applyResponsiveTypographyAndControls(ultraCompact, heightDp < 840f)
    }
}

package org.amnezia.awg.fragment

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.worker.RemoteKeyCountryGroup
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import java.util.Locale

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null

    // ── Configs ────────────────────────────────────────────────────────────
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0

    // ── Etat UI ────────────────────────────────────────────────────────────
    enum class Mode { FAST, HARD }
    private var currentMode = Mode.FAST
    private var isRedModeActive = false

    enum class Protocol { T1, T2 }
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true
    private var selectedCountry: String? = "FR"

    private fun handleFallbackChanged(isChecked: Boolean) {
        // The listener can fire with an unchanged value, so this return skips a redundant save and
        // reconnect.
        if (isFallbackEnabled == isChecked) return

        isFallbackEnabled = isChecked
        savePersistentData()

        // The manual server trigger shows only outside FAST mode with fallback off. Either way the
        // accordion closes.
        binding?.serverDropdownTrigger?.visibility =
            if (currentMode != Mode.FAST && !isChecked) View.VISIBLE else View.GONE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE

        // Only enabling fallback while connected restarts the tunnel. Disabling it leaves the
        // current connection up.
        if (isChecked && binding?.tunnelSwitch?.isChecked == true) {
            lifecycleScope.launch {
                disconnectAll()
                // Waits 600 ms between disconnecting and reconnecting with the active protocol.
                delay(600)
                connectWithActiveProtocol()
            }
        }
    }

    private fun availableCountryGroups(): List<RemoteKeyCountryGroup> {
        val nodeType = if (activeProtocol == Protocol.T1) NodeType.T1 else NodeType.T2
        return RemoteKeyUpdateManager.countryGroups(requireContext(), nodeType)
    }

    private fun availableCountries(): List<String> {
        return availableCountryGroups().map { it.countryCode }
    }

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
            // Each row is 62dp plus an 8dp bottom margin, hence 70dp per country plus 8dp. For
            // example, 5 countries at density 2 give (5*70+8)*2 = 716 px.
            val contentHeight = ((availableCountries().size * 70 + 8) * density).toInt()
            // The cap is the smaller of 58% of screen height and 430dp. For example, a 2000 px
            // screen at density 2 gives min(1160, 860) = 860, so 716 px is used unscrolled.
            val maxHeight = minOf((screenHeight * 0.58f).toInt(), (430 * density).toInt())
            scrollView.layoutParams = scrollView.layoutParams.apply {
                height = minOf(contentHeight, maxHeight)
            }
            dialog.window?.apply {
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                setDimAmount(0.78f)
            }
            // Starts transparent and 16dp lower, then fades and slides into place over 260 ms.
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

    private fun populateCountryRows(container: LinearLayout, onSelected: (String) -> Unit) {
        // Cleared first so repopulating the same container never duplicates rows.
        container.removeAllViews()
        val groups = availableCountryGroups()
        val countries = groups.map { it.countryCode }
        // A selection missing from the current protocol's list falls back to the first country, or
        // null when the list is empty. With fallback on, applySelectedCountry returns early, so
        // only the field changes here.
        if (selectedCountry !in countries) {
            selectedCountry = countries.firstOrNull()
            applySelectedCountry()
        }
        val context = requireContext()
        val density = resources.displayMetrics.density
        // With fallback on, the highlighted row is the country owning the current config index,
        // not the user's pick.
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
                // The null mask makes the ripple use the rounded content drawable as its bounds.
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
                        // At least 1 px, so the border stays visible at densities below 1.
                        setStroke(maxOf(1, density.toInt()), 0xFF00D778.toInt())
                    }
                })
            }

            row.addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The count both selects the plural form and fills the format argument.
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
     * Returns null in red mode. Without fallback, it returns the user's choice. With fallback, it
     * returns the country whose slots contain the active index, or "ZZ" when no group claims it.
     */
    private fun currentCountryKey(): String? {
        if (isRedModeActive) return null
        if (!isFallbackEnabled) return selectedCountry
        // T1 always reads fastConfigIndex and T2 always reads hardConfigIndex, whatever the
        // current mode.
        val currentIndex = if (activeProtocol == Protocol.T1) fastConfigIndex else hardConfigIndex
        return availableCountryGroups()
            .firstOrNull { currentIndex in it.slots }
            ?.countryCode
            ?: "ZZ"
    }

    private fun countryFlag(countryCode: String): String {
        val code = countryCode.uppercase(Locale.ROOT)
        // "ZZ" and any code not exactly two letters get a fixed placeholder symbol. For other
        // codes, 127397 is the offset from 'A' (65) to the first regional indicator (127462). For
        // example, "FR" maps to 127467 and 127479, which render as one flag.
        if (code == "ZZ" || code.length != 2) return "\uD83C\uDFF3\uFE0F"
        // Shift each letter into the Unicode regional indicator symbols
        return code.map { Character.toChars(it.code + 127397) }
            .joinToString("") { String(it) }
    }

    /**
     * A no-op with fallback on. Otherwise it keeps the chosen country or the first available one,
     * then stores a random slot of that country into the active protocol's index only. With no
     * groups, selectedCountry becomes null, the indices stay unchanged, and data is still saved.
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
}

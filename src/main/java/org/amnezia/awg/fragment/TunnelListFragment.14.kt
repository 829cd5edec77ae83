package org.amnezia.awg.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant
import org.amnezia.awg.databinding.TunnelListFragmentBinding

// This file holds one part of the TunnelListFragment class. This part covers the
// service status indicators, the language picker and label, and the
// "nothing works" report flow. The members below are declared elsewhere in the class:
// fun getUserToken(): String?
// private fun showCensorshipDialog()
class TunnelListFragment : Fragment() {

    private var binding: TunnelListFragmentBinding? = null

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

        // No-op when the view binding is gone or the view is missing.
        dotView ?: return
        textView ?: return

        // Null gets its own third colour, so it never looks like either result.
        val color = when (isAvailable) {
            true -> 0xFF00D778.toInt()
            false -> 0xFFFF4D55.toInt()
            null -> 0xFF687980.toInt()
        }

        dotView.backgroundTintList = android.content.res.ColorStateList.valueOf(color)
        textView.setTextColor(color)
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        try {
            // The list may be null. Integer.MAX_VALUE means no cap on how many services are
            // returned.
            val runningServices = manager.getRunningServices(Integer.MAX_VALUE) ?: return false
            for (service in runningServices) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
        } catch (e: Exception) {
            // Safe fallback
        }
        // Any failure above counts as "not running".
        return false
    }

    private fun setLanguage(langCode: String, locale: String? = "") {
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once, so the recreated activity can already
        // read the new value while the disk write finishes.
        prefs.edit().putString("app_language", langCode).apply()
        activity?.recreate()
    }

    private fun updateLangButtonLabel() {
        // Only the language part of the locale is compared, so any region maps to the same label.
        // Unlisted languages show the EN label.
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

    private fun showLanguagePicker() {
        data class LangOption(val flag: String, val name: String, val code: String, val region: String? = null)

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

        val container = android.widget.LinearLayout(dialogContext).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, 32, 0, 48)
        }

        val title = android.widget.TextView(dialogContext).apply {
            text = getString(R.string.lang_title)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = android.view.Gravity.CENTER
            setPadding(32, 0, 32, 24)
        }
        container.addView(title)

        for (lang in languages) {
            // Selection is matched on language code only, ignoring region.
            val isSelected = lang.code == currentLang
            val row = android.widget.LinearLayout(dialogContext).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(48, 20, 48, 20)
                isClickable = true
                isFocusable = true

                if (isSelected) {
                    // Alpha 0x15 is about 8% opacity, a faint highlight. Selected rows get no
                    // ripple.
                    setBackgroundColor(0x1500E5FF.toInt())
                } else {
                    val outValue = android.util.TypedValue()
                    // Unselected rows use the theme's standard pressed/ripple background.
                    dialogContext.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    background = androidx.core.content.ContextCompat.getDrawable(dialogContext, outValue.resourceId)
                }
            }

            val flag = android.widget.TextView(dialogContext).apply {
                text = lang.flag
                textSize = 24f
                setPadding(0, 0, 20, 0)
            }

            val name = android.widget.TextView(dialogContext).apply {
                text = lang.name
                textSize = 15f
                setTextColor(if (isSelected) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
                // Zero width with weight 1 lets the name fill the remaining space and pushes the
                // check mark to the row's end.
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                textAlignment = android.view.View.TEXT_ALIGNMENT_VIEW_START
            }

            val check = android.widget.TextView(dialogContext).apply {
                text = if (isSelected) "✓" else ""
                textSize = 16f
                setTextColor(0xFF00E5FF.toInt())
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }

            row.addView(flag)
            row.addView(name)
            row.addView(check)
            row.setOnClickListener {
                dialog.dismiss()
                // Choosing the language already in use only closes the sheet and skips the
                // activity recreate.
                if (lang.code != currentLang) {
                    setLanguage(lang.code, lang.region)
                }
            }

            container.addView(row)
        }

        // The scroll view keeps every row reachable when the sheet is shorter than the list.
        val scrollView = android.widget.ScrollView(dialogContext).apply {
            addView(container)
        }

        val wrapper = android.widget.LinearLayout(dialogContext).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(0xFF12121F.toInt())
            addView(android.view.View(dialogContext).apply {
                // A 120x6 pixel drag-handle bar, centred above the list. Sizes here are raw
                // pixels, not dp.
                layoutParams = android.widget.LinearLayout.LayoutParams(120, 6).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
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

    private fun handleNothingWorksClicked() {
        // A null token is treated as empty, so the user must be logged in before the warning
        // dialog is even shown.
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
                // The GeoIP lookup has its own catch, so a failed lookup only turns the IP and
                // country into "Unknown" and the report is still sent.
                val geoInfo: org.amnezia.awg.backend.api.GeoIpResponse? = try {
                    XTeleportClient.api.getGeoIp()
                } catch (e: Exception) { null }

                val realIp = geoInfo?.ip ?: "Unknown"
                val geoCountry = geoInfo?.countryCode ?: "Unknown"

                val modelInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
                // Date.toString() formats in the device's default time zone.
                val timeStamp = java.util.Date().toString()

                // Labels come from string resources, so the report is written in the app's current
                // language.
                val reportText = getString(R.string.report_nothing_works_title) + "\n" +
                    getString(R.string.report_device) + ": $modelInfo\n" +
                    getString(R.string.report_datetime) + ": $timeStamp\n" +
                    getString(R.string.report_real_ip) + ": $realIp\n" +
                    getString(R.string.report_geo) + ": $geoCountry"

                // The token is sent as a Bearer credential in the HTTP Authorization scheme.
                XTeleportClient.api.createSupportTicketTolerant(
                    "Bearer $token",
                    org.amnezia.awg.backend.api.SupportTicketRequest(reportText)
                )

                // Reached only when the ticket call returns without throwing.
                val successTitle = getString(R.string.nothing_works_success_title)
                val successMsg = getString(R.string.nothing_works_success_msg)
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(successTitle)
                    .setMessage(successMsg)
                    .setPositiveButton("OK", null)
                    .show()

            } catch (e: Exception) {
                // Any exception from the ticket request or from building the success dialog ends
                // up here, so the user sees the censorship dialog instead.
                showCensorshipDialog()
            }
        }
    }

}

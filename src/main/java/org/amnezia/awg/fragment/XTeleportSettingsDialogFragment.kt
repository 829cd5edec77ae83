/*
 * Shows a settings dialog with three switches, a manual key-update button, a toggle for the key
 * status text and two website links. onCreateDialog inflates the layout and stores the views in
 * lateinit fields before any helper runs, because every helper reads those fields. Switch changes
 * are saved either through RemoteKeyUpdateManager or in shared preferences. They also start or
 * cancel background workers, and some of them tell a parent TunnelListFragment to refresh. A
 * manual update runs as a coroutine in lifecycleScope, writes its progress into the status text,
 * and restores the button in a finally block.
 */
package org.amnezia.awg.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.worker.RemoteConfigCheckResult
import org.amnezia.awg.worker.RemoteConfigSync
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.RemoteKeyUpdateStatus
import org.amnezia.awg.worker.SignalSyncWorker

class XTeleportSettingsDialogFragment : DialogFragment() {
    /**
     * Root view of the inflated layout; it and the two fields below are only valid after
     * onCreateDialog has assigned them.
     */
    private lateinit var content: View
    private lateinit var updateButton: MaterialButton
    private lateinit var keyStatus: TextView

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // The parent is null because the alert dialog supplies the container, which is why the
        // InflateParams lint warning is suppressed.
        content = layoutInflater.inflate(R.layout.xteleport_settings_dialog, null)
        keyStatus = content.findViewById(R.id.tv_key_status)
        updateButton = content.findViewById(R.id.btn_update_keys)
        // The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as Long and toInt() is
        // needed to get the Int that setTextColor takes.
        updateButton.setTextColor(0xFFF4F7F8.toInt())

        // These calls must follow the view lookups above, and the status is rendered last so it
        // shows the stored values.
        setupSwitches(context)
        setupActions()
        renderStoredStatus()

        // Passing a null listener to the positive button means pressing it only dismisses the
        // dialog.
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.app_settings_title)
            .setView(content)
            .setPositiveButton(R.string.btn_close, null)
            .create()
    }

    private fun setupSwitches(context: Context) {
        val autoUpdate = content.findViewById<SwitchMaterial>(R.id.switch_auto_keys)
        // The stored state is applied before the listener is attached, so opening the dialog does
        // not persist values or enqueue workers.
        autoUpdate.isChecked = RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)
        autoUpdate.setOnCheckedChangeListener { _, isChecked ->
            RemoteKeyUpdateManager.setAutomaticUpdateEnabled(context, isChecked)
            if (isChecked) {
                // Enabling schedules the periodic job and also asks for an immediate run, so the
                // user need not wait for the first period.
                RemoteConfigWorker.enqueue(context)
                RemoteConfigWorker.enqueueImmediate(context)
            } else {
                RemoteConfigWorker.cancelAutomatic(context)
            }
        }

        // The same file and key constants are public in the companion object so that other code
        // can read these flags.
        val prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
        val threatAlerts = content.findViewById<SwitchMaterial>(R.id.switch_threat_alerts)
        // When the key is absent the flag defaults to true, so alerts are on until the user turns
        // them off; the risk indicator below uses the same default.
        threatAlerts.isChecked = prefs.getBoolean(THREAT_ALERTS_ENABLED, true)
        threatAlerts.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(THREAT_ALERTS_ENABLED, isChecked).apply()
            if (isChecked) {
                SignalSyncWorker.enqueuePeriodic(context)
                SignalSyncWorker.enqueueImmediate(context)
            } else {
                SignalSyncWorker.cancelAutomatic(context)
            }
            // Runs after the preference write, so the parent reads the new value when it
            // refreshes.
            notifyDashboardChanged()
        }

        val riskIndicator = content.findViewById<SwitchMaterial>(R.id.switch_risk_indicator)
        riskIndicator.isChecked = prefs.getBoolean(RISK_INDICATOR_ENABLED, true)
        riskIndicator.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(RISK_INDICATOR_ENABLED, isChecked).apply()
            notifyDashboardChanged()
        }
    }

    private fun setupActions() {
        updateButton.setOnClickListener { manuallyUpdateKeys() }
        val diagnostics = content.findViewById<View>(R.id.key_status_toggle)
        // Toggles the key status details between shown and hidden
        diagnostics.setOnClickListener {
            // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the next
            // click shows the text.
            val show = keyStatus.visibility != View.VISIBLE
            keyStatus.visibility = if (show) View.VISIBLE else View.GONE
            diagnostics.contentDescription = getString(R.string.settings_key_status_title)
        }
        content.findViewById<View>(R.id.btn_information_security).setOnClickListener {
            openWebsite("https://security-info.example")
        }
        content.findViewById<View>(R.id.btn_about_product).setOnClickListener {
            openWebsite("https://about-product.example")
        }
    }

    private fun manuallyUpdateKeys() {
        // The application context is used because the coroutine can still be running after the
        // fragment's own context is gone.
        val appContext = requireContext().applicationContext
        updateButton.isEnabled = false
        updateButton.text = getString(R.string.settings_keys_checking)
        keyStatus.setText(R.string.settings_keys_checking_detail)
        // The flag is set before the coroutine starts and cleared in its finally block, so it is
        // reset on success, on failure and on cancellation.
        RemoteKeyUpdateManager.setManualUpdateActive(appContext, true)

        lifecycleScope.launch {
            try {
                // If an update is already pending, the network check is skipped and the stored
                // pending count is reported as an available update.
                val result = if (RemoteKeyUpdateManager.hasPendingUpdate(appContext)) {
                    RemoteConfigCheckResult.UpdateAvailable(RemoteKeyUpdateManager.pendingUpdateCount(appContext))
                } else {
                    RemoteConfigSync.check(appContext, true)
                }
                when (result) {
                    is RemoteConfigCheckResult.UpdateAvailable -> {
                        keyStatus.text = getString(R.string.settings_keys_installing, result.count)
                        // applyPendingUpdate returns a Result; on success the value is the number
                        // of keys installed, which is shown before the refreshed status.
                        RemoteKeyUpdateManager.applyPendingUpdate(appContext)
                            .onSuccess { installed ->
                                keyStatus.text = getString(R.string.settings_keys_updated_now, installed) +
                                    "\n" + formatStatus(RemoteKeyUpdateManager.status(appContext))
                                notifyKeysInstalled()
                            }
                            .onFailure { error ->
                                keyStatus.text = getString(
                                    R.string.settings_keys_update_failed,
                                    error.message ?: error.javaClass.simpleName
                                )
                            }
                    }
                    RemoteConfigCheckResult.NoChanges -> {
                        keyStatus.text = getString(R.string.settings_keys_current) +
                            "\n" + formatStatus(RemoteKeyUpdateManager.status(appContext))
                    }
                    is RemoteConfigCheckResult.Unavailable -> {
                        keyStatus.text = getString(R.string.settings_keys_server_unavailable, result.detail)
                    }
                    is RemoteConfigCheckResult.Failed -> {
                        keyStatus.text = getString(R.string.settings_keys_check_failed, result.detail)
                    }
                }
            } finally {
                RemoteKeyUpdateManager.setManualUpdateActive(appContext, false)
                updateButton.isEnabled = true
                updateButton.setText(R.string.settings_update_keys)
            }
        }
    }

    private fun renderStoredStatus() {
        keyStatus.text = formatStatus(RemoteKeyUpdateManager.status(requireContext()))
    }

    /**
     * Builds one line per fact and joins them with newlines, for example a pending line, an
     * installed line and a last-check line.
     */
    private fun formatStatus(status: RemoteKeyUpdateStatus): String {
        val lines = ArrayList<String>()

        // A pendingCount of 0 or less leaves this line out.
        if (status.pendingCount > 0) {
            lines += getString(R.string.settings_keys_pending, status.pendingCount)
        }

        // A timestamp of 0 or less means nothing was ever installed; the value is read as epoch
        // milliseconds and formatted in the short date-time style.
        if (status.lastUpdateAt > 0) {
            val installedAt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(status.lastUpdateAt))
            lines += getString(
                R.string.settings_keys_installed_status,
                installedAt,
                status.installedT1Count,
                status.installedT2Count
            )
            // Per-country breakdowns appear only when something has been installed; an empty map
            // adds no line.
            formatCountryCounts(status.installedT1CountryCounts)?.let {
                lines += getString(R.string.settings_keys_countries_awg, it)
            }
            formatCountryCounts(status.installedT2CountryCounts)?.let {
                lines += getString(R.string.settings_keys_countries_xray, it)
            }
        } else {
            lines += getString(R.string.settings_keys_not_installed)
        }

        if (status.lastCheckAt > 0) {
            val checkedAt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(status.lastCheckAt))
            // Known state codes map to localized labels; any other code is shown raw, and a null
            // code becomes an empty string.
            val state = when (status.lastCheckState) {
                "CURRENT" -> getString(R.string.settings_keys_state_current)
                "AVAILABLE" -> getString(R.string.settings_keys_state_available)
                "UNAVAILABLE" -> getString(R.string.settings_keys_state_unavailable)
                "FAILED" -> getString(R.string.settings_keys_state_failed)
                else -> status.lastCheckState.orEmpty()
            }
            lines += getString(R.string.settings_keys_last_check, checkedAt, state)
            // The detail line is added only when it is present and not blank.
            status.lastCheckDetail?.takeIf { it.isNotBlank() }?.let(lines::add)
        } else {
            lines += getString(R.string.settings_keys_never_checked)
        }

        return lines.joinToString("\n")
    }

    /**
     * Entries are sorted by their localized name, not by code. For example, {"DE": 2, "FR": 1} on
     * an English device gives "France: 1 • Germany: 2".
     */
    private fun formatCountryCounts(counts: Map<String, Int>): String? {
        if (counts.isEmpty()) return null

        return counts.entries
            .sortedBy { localizedCountryName(it.key) }
            .joinToString(" • ") { (countryCode, count) ->
                "${localizedCountryName(countryCode)}: $count"
            }
    }

    @Suppress("DEPRECATION")
    private fun localizedCountryName(countryCode: String): String {
        // The code "ZZ" is shown as the localized unknown-country string instead of being looked
        // up.
        if (countryCode == "ZZ") {
            return getString(R.string.country_unknown)
        }

        // This Locale constructor is deprecated, hence the suppression. The name is localized for
        // the first locale in the current configuration.
        val locale = Locale("", countryCode)
        val display = locale.getDisplayCountry(resources.configuration.locales[0])

        // If the locale has no display name for the code, the raw code itself is returned.
        return display.ifBlank { countryCode }
    }

    /**
     * Does nothing when the dialog was not shown from a TunnelListFragment; notifyKeysInstalled
     * below behaves the same way.
     */
    private fun notifyDashboardChanged() {
        (parentFragment as? TunnelListFragment)?.applySettingsPreferences()
    }

    private fun notifyKeysInstalled() {
        (parentFragment as? TunnelListFragment)?.onRemoteKeysInstalled()
    }

    private fun openWebsite(url: String) {
        // runCatching swallows any exception from startActivity, such as when no app can handle
        // ACTION_VIEW, so the click then does nothing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        const val APP_PREFS = "xteleport_prefs"
        const val THREAT_ALERTS_ENABLED = "threat_alerts_enabled"
        const val RISK_INDICATOR_ENABLED = "risk_indicator_enabled"
    }
}

/*
 * Runs the RDP bottom sheet inside TunnelListFragment, which supplies the token and the user name.
 * On creation it loads the plans into a radio group and, with a token, the user's active services
 * into table rows. Ordering checks login, a contact and a positively priced plan before handing an
 * RdpOrderRequest to confirmRdpPayment. rdpTariffs links each radio button's tag to its plan, and
 * renewal prices are also looked up there.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.databinding.RemoteBrowserDialogFragmentBinding
import org.amnezia.awg.util.ClipboardUtils
import org.amnezia.awg.util.XTeleportServiceUi
import org.amnezia.awg.util.XTeleportTariffUi

/**
 * Orders a remote desktop (RDP) plan and lists the user's active ones, with renewal, password
 * change and config download per row.
 */
class RemoteBrowserDialogFragment : BottomSheetDialogFragment() {
    /**
     * Filled by renderRdpTariffs and keyed by purchaseKey(); the buy and renew actions read plans
     * from it.
     */
    private val rdpTariffs = mutableMapOf<String, TariffDto>()

    /**
     * Supplies the renewal price when no listed plan matches.
     */
    internal val fallbackRdpTariffs: List<TariffDto> = listOf(
        fallbackTariff("rdp_stealth", "Stealth", 15.0, 1),
        fallbackTariff("rdp_power", "Power", 30.0, 2),
    )

    private val parentList get() = parentFragment as? TunnelListFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RemoteBrowserDialogFragmentBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds to the view created in onCreateView instead of keeping a field.
        val binding = RemoteBrowserDialogFragmentBinding.bind(view)
        // The token is read once here, and the listeners below keep this value for the life of the
        // view.
        val token = parentList?.getUserToken() ?: ""
        binding.btnClose.setOnClickListener { dismiss() }
        lifecycleScope.launch { loadRdpTariffs(token, binding.rgRdpPlans) }

        binding.btnBuyBrowser.setOnClickListener {
            if (token.isEmpty()) {
                Toast.makeText(context, R.string.rdp_error_login_first, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val contact = binding.etRdpContact.text?.toString()?.trim().orEmpty()
            if (contact.isEmpty()) {
                Toast.makeText(context, R.string.rdp_error_enter_contact, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The checked button's tag is the plan's purchase key; with nothing checked the id is
            // -1, no view is found and the plan is null.
            val selected = view.findViewById<RadioButton>(binding.rgRdpPlans.checkedRadioButtonId)
            val tariff = rdpTariffs[selected?.tag as? String]
            // A plan with no positive price never reaches the payment dialog.
            if (tariff == null || tariff.price <= 0.0) {
                Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Anything other than e-mail or WhatsApp, including no choice, means Telegram.
            val delivery = when (binding.rgRdpDelivery.checkedRadioButtonId) {
                binding.rbRdpEmail.id -> "email"
                binding.rbRdpWhatsapp.id -> "whatsapp"
                else -> "telegram"
            }
            // Months are whole 30-day periods with a minimum of one: 30 days gives 1, 365 gives 12
            // and 7 gives 1.
            val request = RdpOrderRequest(tariff.purchaseKey(), (tariff.duration_days / 30).coerceAtLeast(1), delivery, contact)
            lifecycleScope.launch {
                confirmRdpPayment(token, tariff.price, requireContext(), request, view, binding.btnBuyBrowser)
            }
        }

        // Without a token the active list is not loaded.
        if (token.isNotEmpty()) loadActiveRdps(token, view)
    }

    /**
     * Reads the first locale of the app's configuration, which can differ from the
     * Locale.getDefault used for the tariff titles.
     */
    internal fun isRussianLocale(): Boolean =
        resources.configuration.locales[0].language.equals("ru", ignoreCase = true)

    /** One radio button per plan, the first checked; the group keeps them exclusive. */
    internal fun renderRdpTariffs(tariffs: List<TariffDto>, rgPlans: RadioGroup) {
        // The group and the map are both cleared, so plans from an earlier load do not linger.
        rgPlans.removeAllViews()
        rdpTariffs.clear()
        val lang = Locale.getDefault().language
        tariffs.forEachIndexed { index, tariff ->
            rdpTariffs[tariff.purchaseKey()] = tariff
            val button = RadioButton(requireContext()).apply {
                id = View.generateViewId()
                // The tag ties the button to its rdpTariffs entry for the buy action.
                tag = tariff.purchaseKey()
                // The price prints as a Double and the currency defaults to EUR, as in "Power
                // (30.0 EUR)".
                text = "${XTeleportTariffUi.title(requireContext(), tariff, lang)} (${tariff.price} ${tariff.currency ?: "EUR"})"
            }
            rgPlans.addView(button)
            // The first plan starts checked, so buying works without a tap on the group.
            if (index == 0) rgPlans.check(button.id)
        }
    }

    internal fun loadActiveRdps(token: String, root: View) {
        lifecycleScope.launch { loadActiveRdpsFlow(token, root) }
    }

    /** Name, address, user, credentials, expiry, then the row's actions. */
    internal fun createRdpTableRow(token: String, service: UserService): TableRow {
        val context = requireContext()
        val row = TableRow(context)
        fun cell(text: String) = TextView(context).apply {
            this.text = text
            setPadding(12, 8, 12, 8)
        }
        fun action(textRes: Int, onClick: () -> Unit) = Button(context).apply {
            setText(textRes)
            setOnClickListener { onClick() }
        }
        row.addView(cell(XTeleportServiceUi.serviceDisplayName(context, service)))
        // Until the server has an address, the cell shows the processing text.
        row.addView(cell(service.serverAddress ?: getString(R.string.rdp_processing)))
        row.addView(cell(service.login.orEmpty()))
        // Tapping the password copies it.
        row.addView(cell(service.password.orEmpty()).apply {
            contentDescription = getString(R.string.rdp_col_password)
            setOnClickListener(ClipboardUtils::copyTextView)
        })
        row.addView(cell(XTeleportServiceUi.formatExpiryDate(service.expiresAt)))
        // A config button appears only when the service has config content; the download is named
        // after the plan, as in "Power.rdp", or "rdp.rdp" when there is no plan name.
        service.configContent?.let { config ->
            row.addView(action(R.string.rdp_btn_config) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.rdp_config_profile_title)
                    .setMessage(config)
                    .setPositiveButton(R.string.rdp_btn_download) { _, _ ->
                        lifecycleScope.launch {
                            downloadServiceConfigFile(service.ID, token, context, "${service.planName ?: "rdp"}.rdp")
                        }
                    }
                    .setNegativeButton(R.string.rdp_btn_close, null)
                    .show()
            })
        }
        // For example, a service whose plan name is "power" takes the price of the first listed
        // plan whose purchase key contains "Power"; with no match, or no plans loaded, the Stealth
        // fallback price of 15.0 is used.
        row.addView(action(R.string.rdp_btn_renew) {
            // The price of the plan as listed, else the first fallback plan's.
            val price = rdpTariffs.values.firstOrNull { it.purchaseKey().contains(service.planName ?: "\u0000", ignoreCase = true) }?.price
                ?: fallbackRdpTariffs.first().price
            lifecycleScope.launch { confirmRdpRenewal(token, price, context, service) }
        })
        // The password change runs only after the user confirms the dialog.
        row.addView(action(R.string.rdp_pwd_change_btn) {
            AlertDialog.Builder(context)
                .setTitle(R.string.rdp_pwd_change_title)
                .setMessage(R.string.rdp_pwd_change_msg)
                .setPositiveButton(R.string.rdp_pwd_change_btn) { _, _ ->
                    lifecycleScope.launch { changeRdpPassword(token, service, context) }
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        })
        return row
    }

    internal fun submitRdpOrder(
        token: String,
        request: RdpOrderRequest,
        price: Double,
        root: View,
        btnOrder: View,
        openRublePayment: Boolean
    ) {
        // The button is disabled before the order launches, and runRdpOrder receives it.
        btnOrder.isEnabled = false
        lifecycleScope.launch { runRdpOrder(token, request, openRublePayment, price, btnOrder, root) }
    }

    internal fun openRussianPayment(amount: Double) {
        // Without a parent list no user name is known, and nothing opens.
        val username = parentList?.getUserName() ?: return
        val progress = ProgressDialog.show(requireContext(), null, getString(R.string.ruble_payment_loading), true, false)
        lifecycleScope.launch { openRussianPayment(amount, username, requireContext(), progress) }
    }

    /**
     * Fallback plans last 30 days, so an order placed from one asks for one month.
     */
    private fun fallbackTariff(id: String, name: String, price: Double, order: Int) = TariffDto(
        id, id, "rdp", "remote-browser",
        mapOf("en" to "RDP"), mapOf("en" to name), null,
        price, "EUR", 30, mapOf("en" to "30 days"), null, true, order
    )
}

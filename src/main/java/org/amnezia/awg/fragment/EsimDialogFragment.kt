/*
 * Runs a bottom sheet where the user picks an eSIM tariff, fills in a name and contact, and orders
 * it, and where the user's existing eSIMs are listed with install, config and renew actions.
 * onViewCreated wires the sheet: it starts loading tariffs, which come back through
 * renderEsimTariffs, and it registers the order handler, which reads what that renderer left in
 * activeEsimButtons and esimTariffPrices. Network and payment work is not done here: each action
 * launches a coroutine on lifecycleScope and hands off to a suspending helper such as
 * loadEsimTariffsFlow, confirmEsimPaymentFlow or performEsimRenewal. Rows and dialogs for owned
 * eSIMs are built in code rather than from layouts.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView

import java.util.Locale

import kotlinx.coroutines.launch

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.util.XTeleportServiceUi
import org.amnezia.awg.util.XTeleportTariffUi

/**
 * The user token is read from the parent fragment, so the sheet expects to be shown as a child of
 * TunnelListFragment. Any other parent gives an empty token.
 */
class EsimDialogFragment : BottomSheetDialogFragment() {

    /**
     * Holds the tariff radio buttons from the last renderEsimTariffs call. The order handler scans
     * this list to find the chosen tariff, so it must match what is on screen.
     */
    private val activeEsimButtons = mutableListOf<RadioButton>()
    /**
     * Maps a tariff id to its price, filled by renderEsimTariffs. The order handler rejects any
     * tariff with no entry here, so ordering only works after tariffs have been rendered.
     */
    private val esimTariffPrices = mutableMapOf<String, Double>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.esim_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tunnelListFragment = parentFragment as? TunnelListFragment
        // An empty token means not logged in. Ordering then stops with a toast, and the active
        // eSIM list is never loaded.
        val userToken = tunnelListFragment?.userToken ?: ""

        view.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            dismiss()
        }

        val rgTariffs = view.findViewById<RadioGroup>(R.id.rg_tariffs)

        // Show the eSIM tariffs
        lifecycleScope.launch {
            // Rendering happens later, once the suspending loader calls back into
            // renderEsimTariffs, so the list starts empty until it returns.
            loadEsimTariffsFlow(userToken, rgTariffs)
        }

        // Order button logic
        view.findViewById<View>(R.id.btn_order_esim)?.setOnClickListener {
            // The login check comes before any form reading, so a logged-out user gets only this
            // toast and no field errors.
            if (userToken.isEmpty()) {
                Toast.makeText(context, getString(R.string.esim_toast_login_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Selected tariff ID
            var selectedId = "esim_unlim_50"
            // The first checked button wins. Its tag is the tariff id set in renderEsimTariffs. If
            // no button is checked, the preset "esim_unlim_50" is kept.
            for (btn in activeEsimButtons) {
                if (btn.isChecked) {
                    // A button without a String tag gives an empty id. That id has no price entry,
                    // so the order is rejected further down.
                    selectedId = btn.tag as? String ?: ""
                    break
                }
            }

            // Selected contact method
            val contactType = when {
                // Email is checked first, then WhatsApp. Any other state, including nothing
                // selected, falls through to "telegram".
                view.findViewById<RadioButton>(R.id.rb_email).isChecked -> "email"
                view.findViewById<RadioButton>(R.id.rb_whatsapp).isChecked -> "whatsapp"
                else -> "telegram"
            }

            // Every field is trimmed, so input made only of spaces counts as blank in the checks
            // below.
            val contactVal = view.findViewById<TextView>(R.id.et_contact_details).text.toString().trim()
            val firstName = view.findViewById<TextView>(R.id.et_esim_first_name).text.toString().trim()
            val lastName = view.findViewById<TextView>(R.id.et_esim_last_name).text.toString().trim()
            val countries = view.findViewById<TextView>(R.id.et_esim_countries).text.toString().trim()

            // The name check runs before the contact check, so when both fail only the name toast
            // is shown.
            if (firstName.isBlank() || lastName.isBlank()) {
                Toast.makeText(context, getString(R.string.esim_toast_name_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (contactVal.isBlank()) {
                Toast.makeText(context, getString(R.string.esim_toast_contact_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The arguments are positional and must keep the constructor's order: tariff id,
            // contact type, contact value, first name, last name, countries.
            val orderRequest = EsimOrderRequest(
                selectedId,
                contactType,
                contactVal,
                firstName,
                lastName,
                if (countries.isNotBlank()) countries else null
            )

            // Show dynamic price and ask for confirmation
            val tariffPrice = esimTariffPrices[selectedId]
            // The price comes from the rendered tariffs, not from the request. For example, if
            // "esim_unlim_50" was never rendered, the lookup returns null and the error toast is
            // shown. A price of 0.0 is rejected in the same way.
            if (tariffPrice == null || tariffPrice <= 0.0) {
                Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Only an order that passed validation and has a positive price reaches payment
            // confirmation.
            confirmEsimPayment(userToken, orderRequest, tariffPrice, view)
        }

        // Load active eSIMs of user
        if (userToken.isNotEmpty()) {
            // Runs alongside the tariff load, in its own coroutine.
            loadActiveEsims(userToken, view)
        }
    }

    private fun confirmEsimPayment(
        userToken: String,
        orderRequest: EsimOrderRequest,
        price: Double,
        view: View
    ) {
        lifecycleScope.launch {
            // requireContext is read inside the coroutine, so it needs the fragment to still be
            // attached when the coroutine starts.
            confirmEsimPaymentFlow(userToken, price, requireContext(), orderRequest, view)
        }
    }

    /**
     * Non-suspending entry point. The call inside resolves to the suspending overload of the same
     * name, which takes isDepositFirst as its third argument.
     */
    internal fun submitEsimOrder(
        userToken: String,
        orderRequest: EsimOrderRequest,
        price: Double,
        view: View,
        isDepositFirst: Boolean
    ) {
        lifecycleScope.launch {
            submitEsimOrder(userToken, orderRequest, isDepositFirst, price, view)
        }
    }

    internal fun isRussianLocale(): Boolean {
        // Checks only the first locale in the resource configuration. renderEsimTariffs reads
        // Locale.getDefault instead, and the two sources can differ.
        return resources.configuration.locales[0].language.equals("ru", ignoreCase = true)
    }

    internal fun openRussianPayment(amount: Double) {
        val context = requireContext()
        // Returns with nothing shown when there is no TunnelListFragment parent or no username,
        // because the progress dialog is created only after these checks.
        val tunnelListFragment = parentFragment as? TunnelListFragment ?: return
        val username = tunnelListFragment.userName ?: return

        // The dialog is indeterminate and cannot be cancelled by the user. Nothing here dismisses
        // it; it is passed on to openRussianPaymentFlow.
        val progressDialog = ProgressDialog.show(context, null, getString(R.string.ruble_payment_loading), true, false)

        lifecycleScope.launch {
            openRussianPaymentFlow(amount, username, context, progressDialog)
        }
    }

    internal fun loadActiveEsims(userToken: String, view: View) {
        lifecycleScope.launch {
            loadActiveEsimsFlow(userToken, view)
        }
    }

    /**
     * Builds one table row with four cells, in this order: display name, phone number text, expiry
     * date, and an actions strip.
     */
    internal fun createEsimTableRow(userToken: String, esim: UserService): TableRow {
        val context = requireContext()
        val density = context.resources.displayMetrics.density
        // Eight density-independent pixels converted to pixels. At density 2.0 this is 16 px, used
        // for vertical row padding and button spacing.
        val paddingVal = (8 * density).toInt()

        val row = TableRow(requireContext())
        row.setPadding(0, paddingVal, 0, paddingVal)

        // 1. Plan Name / Tariff Title
        val tvName = TextView(requireContext())
        tvName.text = XTeleportServiceUi.serviceDisplayName(context, esim)
        tvName.setTextColor(Color.WHITE)
        tvName.textSize = 12f
        tvName.setPadding(0, 0, (16 * density).toInt(), 0)
        tvName.setTypeface(null, Typeface.BOLD)
        row.addView(tvName)

        // 2. Phone Number (simulated based on Tariff)
        val numberStr = when {
            // The checks are case-insensitive substring tests and the first match wins. For
            // example, "esim_us_3gb_15" contains "us" and gets the US number. A null planName
            // fails every test and falls to esim_num_none.
            esim.planName?.contains("uk", true) == true -> "+44 7700 900077"
            esim.planName?.contains("us", true) == true -> "+1 202 555 0143"
            esim.planName?.contains("multi", true) == true -> getString(R.string.esim_num_multi_country)
            esim.planName?.contains("unlim", true) == true -> getString(R.string.esim_num_multi_country)
            else -> getString(R.string.esim_num_none)
        }

        val tvNumber = TextView(requireContext())
        tvNumber.text = numberStr
        tvNumber.setTextColor(Color.LTGRAY)
        tvNumber.textSize = 12f
        tvNumber.setPadding(0, 0, (16 * density).toInt(), 0)
        row.addView(tvNumber)

        // 3. Expiry Date
        val tvExpiry = TextView(requireContext())
        // Formatting of expiresAt, including a missing value, is left to XTeleportServiceUi.
        tvExpiry.text = XTeleportServiceUi.formatExpiryDate(esim.expiresAt)
        tvExpiry.setTextColor(Color.LTGRAY)
        tvExpiry.textSize = 12f
        tvExpiry.setPadding(0, 0, (16 * density).toInt(), 0)
        row.addView(tvExpiry)

        // 4. Actions Layout
        val actionsLayout = LinearLayout(requireContext())
        actionsLayout.orientation = LinearLayout.HORIZONTAL

        // Installation Link button (for device configuration)
        if (!esim.qrCode.isNullOrEmpty()) {
            val btnInstall = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton)
            btnInstall.text = getString(R.string.esim_btn_install)
            btnInstall.setTextColor(Color.parseColor("#00B4D8"))
            btnInstall.textSize = 11f
            btnInstall.setPadding(0, 0, 0, 0)
            btnInstall.setOnClickListener {
                showEsimInstallationDialog(esim)
            }
            actionsLayout.addView(btnInstall)
        } else {
            // Not fully provisioned yet (e.g. processing)
            val tvProcessing = TextView(requireContext())
            tvProcessing.text = getString(R.string.esim_status_processing)
            tvProcessing.setTextColor(Color.YELLOW)
            tvProcessing.textSize = 12f
            tvProcessing.setPadding(0, 0, 0, 0)
            actionsLayout.addView(tvProcessing)
        }

        // VPN configuration
        val configContent = esim.configContent
        if (!configContent.isNullOrEmpty()) {
            val btnConfig = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton)
            btnConfig.text = getString(R.string.esim_btn_config)
            btnConfig.setTextColor(Color.parseColor("#2ECC71"))
            btnConfig.textSize = 11f
            btnConfig.setPadding(paddingVal, 0, 0, 0)
            btnConfig.setOnClickListener {
                // The download file name is the same for every eSIM. Only the service id changes
                // per row.
                showConfigDialog(userToken, esim.ID, configContent, "config.conf")
            }
            actionsLayout.addView(btnConfig)
        }

        // Renew button
        val btnRenew = Button(requireContext(), null, com.google.android.material.R.style.Widget_MaterialComponents_Button_TextButton)
        btnRenew.text = getString(R.string.esim_btn_renew)
        btnRenew.setTextColor(Color.parseColor("#E67E22"))
        btnRenew.textSize = 11f
        btnRenew.setPadding(paddingVal, 0, 0, 0)
        btnRenew.setOnClickListener {
            performEsimRenewal(userToken, esim)
        }
        actionsLayout.addView(btnRenew)

        row.addView(actionsLayout)
        return row
    }

    /**
     * Builds a vertical dialog with the install link, a QR card and the LPA text, all derived from
     * esim.qrCode.
     */
    private fun showEsimInstallationDialog(esim: UserService) {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)

        // Link
        val lpa = esim.qrCode ?: "LPA:1\$rsp.truphone.com\$ACTIVATION_KEY_MOCK"
        // The LPA string goes into the query unchanged, with no URL encoding applied here.
        val installUrl = "https://app.example/esim/install?code=$lpa"

        val tvLinkLabel = TextView(context)
        tvLinkLabel.text = getString(R.string.esim_install_dialog_link_label)
        tvLinkLabel.setTextColor(Color.parseColor("#00B4D8"))
        tvLinkLabel.textSize = 11f
        tvLinkLabel.setTypeface(null, Typeface.BOLD)
        tvLinkLabel.gravity = Gravity.CENTER_HORIZONTAL
        layout.addView(tvLinkLabel)

        val tvLinkValue = TextView(context)
        tvLinkValue.text = installUrl
        tvLinkValue.setTextColor(Color.parseColor("#00E5FF"))
        tvLinkValue.textSize = 13f
        tvLinkValue.paintFlags = tvLinkValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tvLinkValue.gravity = Gravity.CENTER_HORIZONTAL
        tvLinkValue.setPadding(0, 4, 0, 24)
        tvLinkValue.setOnClickListener {
            try {
                // The catch covers the case where no app can handle the view intent. The user then
                // gets a toast instead of a crash.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(installUrl))
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.esim_install_dialog_error_open_link), Toast.LENGTH_SHORT).show()
            }
        }
        layout.addView(tvLinkValue)

        // QR Display
        val tvQrLabel = TextView(context)
        tvQrLabel.text = getString(R.string.esim_install_dialog_qr_label)
        tvQrLabel.setTextColor(Color.WHITE)
        tvQrLabel.textSize = 11f
        tvQrLabel.setTypeface(null, Typeface.BOLD)
        tvQrLabel.gravity = Gravity.CENTER_HORIZONTAL
        tvQrLabel.setPadding(0, 0, 0, 12)
        layout.addView(tvQrLabel)

        val qrCard = MaterialCardView(context)
        qrCard.setCardBackgroundColor(Color.WHITE)
        qrCard.radius = 16f
        // The size is 400 by 400 raw pixels, not dp, so the card looks smaller on denser screens.
        val cardParams = LinearLayout.LayoutParams(400, 400)
        cardParams.gravity = Gravity.CENTER_HORIZONTAL
        qrCard.layoutParams = cardParams

        val ivQr = ImageView(context)
        // The card shows the platform camera icon tinted black. Only the link and the LPA text
        // carry the code itself.
        ivQr.setImageResource(android.R.drawable.ic_menu_camera)
        ivQr.setColorFilter(Color.BLACK)
        ivQr.setPadding(40, 40, 40, 40)
        qrCard.addView(ivQr)
        layout.addView(qrCard)

        // LPA Text fallback
        val tvLpa = TextView(context)
        // The string resource takes the LPA as a format argument.
        tvLpa.text = getString(R.string.esim_install_dialog_lpa_label, lpa)
        tvLpa.setTextColor(Color.GRAY)
        tvLpa.textSize = 11f
        tvLpa.gravity = Gravity.CENTER_HORIZONTAL
        tvLpa.setPadding(0, 16, 0, 0)
        layout.addView(tvLpa)

        builder.setView(layout)
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton(getString(R.string.esim_install_dialog_btn_close), null)
        builder.show()
    }

    /**
     * Shows the config text in a scrolling monospace box, with copy and download buttons sharing
     * the width equally.
     */
    private fun showConfigDialog(userToken: String, serviceId: String, configText: String, fileName: String) {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)

        val title = TextView(context)
        title.text = getString(R.string.esim_config_dialog_title)
        title.setTextColor(Color.parseColor("#00B4D8"))
        title.textSize = 12f
        title.setTypeface(null, Typeface.BOLD)
        title.setPadding(0, 0, 0, 16)
        layout.addView(title)

        // Config text scroll area
        val scrollView = ScrollView(context)
        // The height is fixed at 200 dp, so long configs scroll inside the box and the dialog does
        // not grow.
        val scrollParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * context.resources.displayMetrics.density).toInt())
        scrollView.layoutParams = scrollParams
        scrollView.setBackgroundColor(Color.parseColor("#1C1C1C"))
        scrollView.setPadding(16, 16, 16, 16)

        val tvConfig = TextView(context)
        tvConfig.text = configText
        tvConfig.setTextColor(Color.WHITE)
        tvConfig.textSize = 12f
        tvConfig.typeface = Typeface.MONOSPACE
        scrollView.addView(tvConfig)
        layout.addView(scrollView)

        // Actions (Copy/ Save)
        val actLayout = LinearLayout(context)
        actLayout.orientation = LinearLayout.HORIZONTAL
        actLayout.setPadding(0, 24, 0, 0)

        // Copy Button
        val btnCopy = Button(context, null, com.google.android.material.R.style.Widget_MaterialComponents_Button)
        btnCopy.text = getString(R.string.esim_config_dialog_btn_copy)
        btnCopy.setTextColor(Color.WHITE)
        btnCopy.setBackgroundColor(Color.parseColor("#2C2C2C"))
        // A width of zero with weight 1 gives both buttons half of the row, minus their 8 px
        // margins.
        val btnCopyParam = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        btnCopyParam.marginEnd = 8
        btnCopy.layoutParams = btnCopyParam
        btnCopy.setOnClickListener {
            // The safe cast and safe call skip the copy when no ClipboardManager is returned. The
            // "copied" toast still appears in that case.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = ClipData.newPlainText("VPN Config", configText)
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(context, getString(R.string.esim_toast_copied), Toast.LENGTH_SHORT).show()
        }
        actLayout.addView(btnCopy)

        // Download Button
        val btnDownload = Button(context, null, com.google.android.material.R.style.Widget_MaterialComponents_Button)
        btnDownload.text = getString(R.string.esim_config_dialog_btn_download)
        btnDownload.setTextColor(Color.WHITE)
        btnDownload.setBackgroundColor(Color.parseColor("#00B4D8"))
        val btnDownParam = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        btnDownParam.marginStart = 8
        btnDownload.layoutParams = btnDownParam
        btnDownload.setOnClickListener {
            // The download runs in a coroutine on the fragment's scope, so closing the dialog does
            // not cancel it. Only the fragment's lifecycle ending does.
            lifecycleScope.launch {
                downloadEsimConfig(serviceId, userToken, context, fileName)
            }
        }
        actLayout.addView(btnDownload)

        layout.addView(actLayout)

        builder.setView(layout)
        builder.setPositiveButton(getString(R.string.esim_install_dialog_btn_close), null)
        builder.show()
    }

    /**
     * Chooses a renewal price from the plan name and hands it to the suspending performEsimRenewal
     * overload.
     */
    private fun performEsimRenewal(userToken: String, esim: UserService) {
        val context = requireContext()
        // Dynamic pricing depending on eSIM type or generic fallback
        val price = when {
            // Data, unlimited and multi plans all map to 30.0. Anything else, including a null
            // planName or "esim_uk_6", maps to 7.0. This does not consult esimTariffPrices.
            esim.planName?.contains("data", true) == true -> 30.0
            esim.planName?.contains("unlim", true) == true -> 30.0
            esim.planName?.contains("multi", true) == true -> 30.0
            else -> 7.0
        }

        lifecycleScope.launch {
            // Resolves to the suspending overload, which takes the price and context between the
            // token and the eSIM.
            performEsimRenewal(userToken, price, context, esim)
        }
    }

    // --- Helper methods ---

    internal fun renderEsimTariffs(tariffs: List<TariffDto>, container: RadioGroup) {
        // All three are reset together so that the buttons, the on-screen views and the price map
        // always describe the same tariff list.
        container.removeAllViews()
        activeEsimButtons.clear()
        esimTariffPrices.clear()

        val context = requireContext()
        val density = context.resources.displayMetrics.density

        // The tariff title and description are localized with the default locale's language, for
        // example "ru" or "en".
        val lang = Locale.getDefault().language

        tariffs.forEachIndexed { index, tariff ->
            esimTariffPrices[tariff.id] = tariff.price

            // Tariff card
            val card = MaterialCardView(context)
            val cardParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            cardParams.setMargins(0, 0, 0, (8 * density).toInt())
            card.layoutParams = cardParams
            card.cardElevation = 0f
            card.radius = 12 * density
            card.setCardBackgroundColor(Color.parseColor("#2C2C2C"))

            val radioButton = RadioButton(context)
            // Each button gets a generated id because it is created in code and never inflated.
            radioButton.id = View.generateViewId()
            radioButton.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            radioButton.setPadding((12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt())
            radioButton.buttonTintList = ColorStateList.valueOf(Color.parseColor("#00B4D8"))
            radioButton.setTextColor(Color.WHITE)

            val title = XTeleportTariffUi.title(context, tariff, lang)
            val desc = tariff.getLocalizedDescription(lang)

            // For example, a tariff priced 7.0 with a null currency reads "<title> (7.0 EUR)",
            // then the description on the next line. The Double is printed as is.
            radioButton.text = "$title (${tariff.price} ${tariff.currency ?: "EUR"})\n$desc"
            // The tag holds the tariff id that the order handler reads back to look up the price.
            radioButton.tag = tariff.id

            // The first tariff is preselected before any listeners exist, so this does not trigger
            // the exclusivity logic.
            if (index == 0) radioButton.isChecked = true

            card.addView(radioButton)
            container.addView(card)
            activeEsimButtons.add(radioButton)
        }

        // Radio button group manual logic
        activeEsimButtons.forEach { radio ->
            radio.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    // Unchecking the others fires their listeners with isChecked false. Those
                    // calls do nothing, so there is no recursion.
                    activeEsimButtons.forEach { other ->
                        if (other != buttonView) {
                            other.isChecked = false
                        }
                    }
                }
            }
        }
    }

    /**
     * A fixed list of six EUR tariffs priced 7, 10, 15, 20, 30 and 50, each with English and
     * Russian texts and a 30-day period. The last id, "esim_unlim_50", matches the default that
     * the order handler uses when no button is checked.
     */
    internal fun getFallbackEsimTariffs(): List<TariffDto> = listOf(
        TariffDto(
            "esim_uk_6",
            "esim_uk_6",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "UK Number Only", "ru" to "Только номер Великобритании"),
            mapOf("en" to "Incoming SMS only, no traffic included", "ru" to "Только входящие SMS, трафик не включен"),
            7.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            1
        ),
        TariffDto(
            "esim_data_3gb_10",
            "esim_data_3gb_10",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "3GB Data Only", "ru" to "Только 3ГБ Трафика"),
            mapOf("en" to "High-speed global traffic, no number", "ru" to "Высокоскоростной глобальный трафик, без номера"),
            10.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            2
        ),
        TariffDto(
            "esim_us_3gb_15",
            "esim_us_3gb_15",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "3GB + US Number", "ru" to "3ГБ + Номер США"),
            mapOf("en" to "US phone number, extra data: €1.5/GB", "ru" to "Телефонный номер США, доп. трафик: €1.5/ГБ"),
            15.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            3
        ),
        TariffDto(
            "esim_multi_5gb_20",
            "esim_multi_5gb_20",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "5GB + Multi-Country", "ru" to "5ГБ + Мульти-Страна"),
            mapOf("en" to "Up to 15 numbers in different countries", "ru" to "До 15 номеров в разных странах"),
            20.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            4
        ),
        TariffDto(
            "esim_multi_20gb_30",
            "esim_multi_20gb_30",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "20GB + Multi-Country", "ru" to "20ГБ + Мульти-Страна"),
            mapOf("en" to "20GB traffic + up to 15 country numbers", "ru" to "20ГБ трафика + до 15 номеров стран"),
            30.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            5
        ),
        TariffDto(
            "esim_unlim_50",
            "esim_unlim_50",
            "esim",
            "mobile-freedom",
            mapOf("en" to "eSIM", "ru" to "eSIM"),
            mapOf("en" to "Unlimited + Multi-Country", "ru" to "Безлимит + Мульти-Страна"),
            mapOf("en" to "Unlim data traffic + up to 15 numbers", "ru" to "Безлимитный интернет-трафик + до 15 номеров"),
            50.0,
            "EUR",
            30,
            mapOf("en" to "30 days", "ru" to "30 дней"),
            null,
            true,
            6
        )
    )
}

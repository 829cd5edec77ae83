/*
 * Runs the wallet bottom sheet inside TunnelListFragment, which supplies the login token and name.
 * On creation it paints the cached account and tariffs, then refreshes both from the network;
 * fetchAccount saves each fresh profile and service list to the cache before render draws them.
 * Buttons open dialogs for a payment method, card details, a voucher code, a top-up amount or a
 * withdrawal, and each confirmed action launches a coroutine on the fragment's lifecycle scope.
 * binding is set in onCreateView and cleared in onDestroyView, so render returns early once the
 * view is gone.
 */
package org.amnezia.awg.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.PurchaseTariffRequest
import org.amnezia.awg.backend.api.PurchaseTariffResponse
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.databinding.BillingDialogFragmentBinding
import org.amnezia.awg.databinding.DialogVoucherRedeemBinding
import org.amnezia.awg.databinding.ItemTariffBinding
import org.amnezia.awg.util.ClipboardUtils
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.util.XTeleportServiceUi
import org.amnezia.awg.util.XTeleportTariffCache
import org.amnezia.awg.util.XTeleportTariffUi
import org.amnezia.awg.util.showPurchaseConfirmationDialog
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The wallet: balance, active plan and services, tariffs with their payment methods, vouchers,
 * top-up and the referral program. Every payment goes through the server's API.
 */
class BillingDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set when a voucher redemption starts; showVoucherDialog ignores activate taps while it is
     * true.
     */
    internal var redeemInProgress = false
    /**
     * The last rendered account; the share and withdraw actions read the promo code and the
     * accrued amount from it.
     */
    private var user: User? = null
    private var binding: BillingDialogFragmentBinding? = null

    /**
     * Null when the sheet is not hosted by TunnelListFragment; then token and login fall back to
     * an empty string and parent refreshes are skipped.
     */
    private val parentList get() = parentFragment as? TunnelListFragment
    /**
     * Recomputed on each access, so a login completed in the parent between taps is picked up.
     */
    private val token get() = parentList?.getUserToken() ?: ""
    private val login get() = parentList?.getUserName() ?: ""
    /**
     * The device language selects the tariff texts and, when it is "ru", adds the Russian card
     * method.
     */
    private val lang get() = Locale.getDefault().language

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BillingDialogFragmentBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns if the view was already destroyed.
        val binding = binding ?: return
        binding.btnClose.setOnClickListener { dismiss() }
        // The last known account paints at once; the network refresh follows.
        XTeleportBillingCache.load(requireContext())?.let { render(it.user, it.services) }
        // Cached tariffs paint at once, and the launched load receives the same cached list as its
        // starting point.
        XTeleportTariffCache.get()?.let { renderTariffs(it, view, token) }
        lifecycleScope.launch { loadTariffsAndRender(token, XTeleportTariffCache.get(), view) }
        // Without a token the profile is not fetched, and only the cached account shows.
        if (token.isNotEmpty()) loadUserProfile(token, view)

        binding.btnActivateVoucherDialog.setOnClickListener { showVoucherDialog(view) }
        binding.btnTopUp.setOnClickListener { showTopUpDialog() }
        binding.tvRefCode.setOnClickListener(ClipboardUtils::copyTextView)
        binding.tvRefLink.setOnClickListener(ClipboardUtils::copyTextView)
        binding.btnSharePromo.setOnClickListener {
            // Sharing needs a promo code from a loaded account; without one the tap does nothing.
            val code = user?.promo_code ?: return@setOnClickListener
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.billing_share_promo_subject))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.billing_share_promo_message, code))
            startActivity(Intent.createChooser(share, getString(R.string.billing_share_promo_chooser)))
        }
        binding.btnWithdraw.setOnClickListener { showWithdrawDialog() }
        // Partner and reseller requests run on the lifecycle scope, so they are cancelled if the
        // fragment is destroyed.
        binding.btnBecomePartner.setOnClickListener { lifecycleScope.launch { submitPartnershipRequest(token, this@BillingDialogFragment) } }
        binding.btnBecomeReseller.setOnClickListener { lifecycleScope.launch { submitResellerRequest(token, this@BillingDialogFragment) } }
    }

    override fun onDestroyView() {
        // Dropping the binding lets the destroyed views be released; later renders then stop at
        // their null check.
        binding = null
        super.onDestroyView()
    }

    private fun render(user: User, services: List<UserService>) {
        // user is stored before the binding check, so the actions see the latest account even when
        // the view is gone.
        this.user = user
        val binding = binding ?: return
        val context = requireContext()
        // A missing value shows as zero: a null balance prints €0.00.
        binding.tvWalletBalance.text = "€${formatEuro(user.balance ?: 0.0)}"
        // resolveTariff decides from the profile and services whether a plan is active; the title
        // falls back to a generic label when there is no premium service.
        val tariff = XTeleportAccountState.resolveTariff(user, services)
        binding.tvActivePlanTitle.text = if (tariff.hasActiveTariff) {
            tariff.premiumService?.let { XTeleportServiceUi.serviceDisplayName(context, it) } ?: getString(R.string.billing_active_sub)
        } else {
            getString(R.string.billing_no_active_subscription)
        }
        binding.tvExpirationDate.text = tariff.premiumExpiresAt
            ?.let { XTeleportServiceUi.formatExpiryDate(it) } ?: getString(R.string.billing_no_expiration)

        // The rows are rebuilt on every render, so a refresh replaces them rather than appending
        // to them.
        binding.llActiveServicesContainer.removeAllViews()
        val sorted = XTeleportServiceUi.sortServicesForDisplay(services)
        // An empty service list shows a single placeholder row.
        if (sorted.isEmpty()) {
            binding.llActiveServicesContainer.addView(TextView(context).apply { setText(R.string.billing_no_active_services) })
        }
        sorted.forEach { service ->
            binding.llActiveServicesContainer.addView(TextView(context).apply {
                text = "${XTeleportServiceUi.serviceDisplayName(context, service)} · " +
                    XTeleportServiceUi.formatExpiryDate(service.expiresAt)
            })
        }

        val code = user.promo_code
        // Exactly one of the two referral panels shows: the active one when the promo code is
        // present and not blank.
        binding.llReferralActiveContainer.isVisible = !code.isNullOrBlank()
        binding.llReferralInactiveContainer.isVisible = code.isNullOrBlank()
        binding.tvRefCode.text = code.orEmpty()
        binding.tvClicksCount.text = (user.clicks_count ?: 0).toString()
        binding.tvSignupsCount.text = (user.signups_count ?: 0).toString()
        binding.tvAccruedAmount.text = "€${formatEuro(user.accrued_amount ?: 0.0)}"
    }

    /** One card per tariff, in sort order; Buy opens the payment choice. */
    internal fun renderTariffs(tariffs: List<TariffDto>, view: View, token: String) {
        // Returns quietly when the layout lacks the container.
        val container = view.findViewById<LinearLayout>(R.id.ll_tariffs_dynamic_container) ?: return
        container.removeAllViews()
        // The container is cleared first so repeated renders do not duplicate cards;
        // TariffSortOrderComparator sets their order.
        tariffs.sortedWith(TariffSortOrderComparator()).forEach { tariff ->
            val item = ItemTariffBinding.inflate(layoutInflater, container, false)
            item.tvTitle.text = XTeleportTariffUi.title(requireContext(), tariff, lang)
            item.tvDesc.text = XTeleportTariffUi.description(requireContext(), tariff, lang)
            item.tvPrice.text = "€${formatEuro(tariff.price)}"
            item.btnBuy.setOnClickListener { showPaymentChoice(tariff) }
            container.addView(item.root)
        }
    }

    private fun showPaymentChoice(tariff: TariffDto) {
        // Without a token a toast asks for login and no method list opens.
        if (token.isEmpty()) {
            Toast.makeText(context, R.string.msg_login_first, Toast.LENGTH_SHORT).show()
            return
        }
        // Labels and actions stay paired, so the index tapped in the dialog runs the action in the
        // same position. Balance, card and Stripe are always offered, the Russian card only when
        // the language is "ru", and voucher comes last; with "ru" the indices run 0 to 4,
        // otherwise 0 to 3.
        val methods = mutableListOf<Pair<String, () -> Unit>>(
            getString(R.string.billing_choice_balance_title) to { confirmBalancePayment(tariff) },
            getString(R.string.billing_payment_method_card) to { showCheckout(tariff) },
            "Stripe" to {
                // The account e-mail is passed when an account is loaded, otherwise an empty
                // string.
                lifecycleScope.launch { launchStripeCheckoutSession(lang, tariff, user?.email ?: "", lang, token) }
            },
        )
        if (lang == "ru") {
            methods += getString(R.string.billing_payment_method_russian_card) to {
                // A non-cancelable progress dialog shows before the call, and openRussianPayment
                // receives it.
                val progress = ProgressDialog.show(requireContext(), null, getString(R.string.ruble_payment_loading), true, false)
                lifecycleScope.launch { openRussianPayment(tariff.price, login, "xpn", context, progress) }
            }
        }
        // The sheet's view can be gone by the time the method is tapped; then nothing opens.
        methods += getString(R.string.billing_payment_method_voucher) to { view?.let { showVoucherDialog(it) } }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.billing_checkout_choose_payment_method)
            .setItems(methods.map { it.first }.toTypedArray()) { _, which -> methods[which].second() }
            .show()
    }

    private fun confirmBalancePayment(tariff: TariffDto) {
        // Paying needs the purchase terms accepted first.
        showPurchaseConfirmationDialog(
            requireContext(),
            getString(R.string.billing_choice_balance_title),
            getString(R.string.billing_confirm_balance_payment_msg, formatEuro(tariff.price)),
            getString(R.string.billing_pay_from_balance),
            getString(R.string.btn_cancel),
        ) {
            // The progress dialog goes up only after the user confirms.
            val progress = ProgressDialog.show(requireContext(), null, getString(R.string.billing_processing_payment), true, false)
            lifecycleScope.launch { payFromBalanceRequest(token, tariff.purchaseKey(), progress, requireContext()) }
        }
    }

    /** Card fields and a Google Pay button; both charge through payments/charge. */
    private fun showCheckout(tariff: TariffDto) {
        val context = requireContext()
        // The form is built in code: three fields, then two buttons, padded 48 and 24 pixels.
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        // Each field adds itself to the layout as it is created, so the call order below fixes the
        // on-screen order.
        fun field(hint: Int, type: Int) = EditText(context).apply {
            setHint(hint)
            inputType = type
            layout.addView(this)
        }
        val number = field(R.string.billing_checkout_card_number_hint, InputType.TYPE_CLASS_NUMBER)
        val expiry = field(R.string.billing_checkout_expiry_hint, InputType.TYPE_CLASS_DATETIME)
        val cvc = field(R.string.billing_checkout_cvc_hint, InputType.TYPE_CLASS_NUMBER)
        val payCard = MaterialButton(context).apply { text = getString(R.string.billing_checkout_pay, formatEuro(tariff.price)) }
        val payGoogle = MaterialButton(context).apply { setText(R.string.billing_checkout_google_pay) }
        layout.addView(payCard)
        layout.addView(payGoogle)
        val dialog = android.app.AlertDialog.Builder(context)
            .setTitle(R.string.billing_checkout_title)
            .setView(layout)
            .create()
        payCard.setOnClickListener {
            // Everything but digits is dropped: "4242 4242-4242 4242" becomes 16 digits.
            val num = number.text.toString().filter(Char::isDigit)
            val exp = expiry.text.toString().trim()
            val code = cvc.text.toString().trim()
            // Only lengths are checked: "123456789012", "x" and "123" pass as number, expiry and
            // CVC.
            if (num.length < 12 || exp.isEmpty() || code.length < 3) {
                Toast.makeText(context, R.string.billing_error_invalid_card_details, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button is disabled and relabelled before the request, so it cannot be tapped
            // again while the charge runs; checkoutWithCard receives the button and the dialog.
            payCard.isEnabled = false
            payCard.setText(R.string.billing_checkout_processing_card)
            lifecycleScope.launch {
                checkoutWithCard(token, tariff.id, tariff.price, num, exp, code, context, this@BillingDialogFragment, dialog, payCard)
            }
        }
        payGoogle.setOnClickListener {
            // Google Pay follows the same pattern: the button is disabled and relabelled, and
            // checkoutWithGooglePay receives it with the dialog.
            payGoogle.isEnabled = false
            payGoogle.setText(R.string.billing_checkout_authorizing_google)
            lifecycleScope.launch {
                checkoutWithGooglePay(token, tariff.id, tariff.price, context, this@BillingDialogFragment, dialog, payGoogle)
            }
        }
        dialog.show()
    }

    private fun showVoucherDialog(root: View) {
        // Each open gets a fresh binding and dialog; the code is trimmed before the empty check,
        // so input of only spaces counts as empty.
        val voucher = DialogVoucherRedeemBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(requireContext()).setView(voucher.root).create()
        voucher.btnDialogCancel.setOnClickListener { dialog.dismiss() }
        voucher.btnDialogActivate.setOnClickListener {
            val code = voucher.etVoucherCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(context, R.string.billing_error_enter_voucher_code, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A second tap while a redemption runs sends nothing.
            if (redeemInProgress) return@setOnClickListener
            redeemInProgress = true
            // The dialog closes before the request is launched, and the sheet's root view is
            // passed along with the code.
            dialog.dismiss()
            lifecycleScope.launch { performVoucherRedeemRequest(token, code, root) }
        }
        dialog.show()
    }

    private fun showTopUpDialog() {
        val amount = EditText(requireContext()).apply {
            setHint(R.string.billing_ruble_topup_amount_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.billing_ruble_topup_amount_title)
            .setMessage(R.string.billing_ruble_topup_amount_message)
            .setView(amount)
            .setPositiveButton(R.string.billing_btn_top_up) { _, _ ->
                val euros = amount.text.toString().replace(',', '.').toDoubleOrNull()
                // Comma decimals are accepted, so "4,50" becomes 4.5; zero, negative or unparsable
                // amounts stop with a toast.
                if (euros == null || euros <= 0.0) {
                    Toast.makeText(context, R.string.billing_ruble_topup_amount_error, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val progress = ProgressDialog.show(requireContext(), null, getString(R.string.ruble_payment_loading), true, false)
                // The amount entered goes to the same Russian payment call that a tariff price
                // uses.
                lifecycleScope.launch { openRussianPayment(euros, login, "xpn", context, progress) }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun showWithdrawDialog() {
        // Without a token a toast asks for login and no form opens.
        if (token.isEmpty()) {
            Toast.makeText(context, R.string.billing_error_login_first_withdrawal, Toast.LENGTH_SHORT).show()
            return
        }
        val context = requireContext()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        val wallet = EditText(context).apply { setHint(R.string.billing_withdraw_wallet_hint); layout.addView(this) }
        val amount = EditText(context).apply {
            setHint(R.string.billing_withdraw_amount_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            layout.addView(this)
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.billing_withdraw_title)
            .setView(layout)
            .setPositiveButton(R.string.billing_withdraw_submit) { _, _ ->
                val address = wallet.text.toString().trim()
                val value = amount.text.toString().replace(',', '.').toDoubleOrNull()
                when {
                    // The first failing case wins: a missing address or bad amount first, then an
                    // amount above the accrued referral sum. With 10.0 accrued, 12 is refused and
                    // 10 is sent; with no account loaded, the limit is 0 and every positive amount
                    // is refused.
                    address.isEmpty() || value == null || value <= 0.0 ->
                        Toast.makeText(context, R.string.billing_error_fill_all_fields, Toast.LENGTH_SHORT).show()
                    value > (user?.accrued_amount ?: 0.0) ->
                        Toast.makeText(context, R.string.billing_error_withdraw_exceeds, Toast.LENGTH_SHORT).show()
                    else -> lifecycleScope.launch { submitWithdrawalRequest(address, value, token, context) }
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * Locale.US keeps a dot as the separator whatever the device locale: 5.0 prints "5.00" and
     * 29.999 prints "30.00".
     */
    internal fun formatEuro(amount: Double): String = String.format(Locale.US, "%.2f", amount)

    /**
     * The token is sent as "Bearer <token>", and planId is wrapped in PurchaseTariffRequest.
     */
    internal suspend fun purchaseTariffFromBalance(token: String, planId: String): PurchaseTariffResponse =
        XTeleportClient.api.purchaseTariff("Bearer $token", PurchaseTariffRequest(planId))

    /** The server grants the plan; the app only shows it and reloads the account. */
    internal fun handlePaymentSuccess(planId: String) {
        // Reloads this sheet's account when its view exists and asks the parent to refresh its
        // profile too.
        Toast.makeText(context, R.string.tariff_activated, Toast.LENGTH_LONG).show()
        view?.let { loadUserProfile(token, it) }
        parentList?.refreshProfile()
    }

    internal fun loadUserProfile(token: String, view: View) {
        lifecycleScope.launch {
            // runCatching swallows failures, so a failed fetch leaves the cached account on
            // screen.
            runCatching { fetchAccount(token) }
        }
    }

    /**
     * Unlike loadUserProfile, errors from fetchAccount reach the caller, and the parent refresh
     * runs only if the fetch succeeded.
     */
    internal suspend fun refreshAfterVoucherRedemption(token: String, view: View) {
        fetchAccount(token)
        parentList?.refreshProfile()
    }

    /**
     * Profile and services are fetched one after the other; the cache is written only when both
     * succeed, and then the sheet redraws.
     */
    private suspend fun fetchAccount(token: String) {
        val profile = XTeleportClient.api.getProfile("Bearer $token")
        val services = XTeleportClient.api.getServices("Bearer $token")
        XTeleportBillingCache.save(requireContext(), profile, services)
        render(profile, services)
    }

    /** The server's "message" mapped to the app's texts; else the message or the HTTP status. */
    internal fun parseServerError(e: HttpException): String {
        // A missing body or one that is not JSON yields an empty message instead of an exception.
        val message = runCatching { JSONObject(e.response()?.errorBody()?.string() ?: "").optString("message") }
            .getOrDefault("")
        // The checks run in order, so a message holding both "not_found" and "invalid" maps to
        // not-found, and "used" also matches inside longer words such as "unused".
        return when {
            message.contains("not_found") -> getString(R.string.voucher_error_not_found)
            message.contains("already_redeemed") -> getString(R.string.voucher_error_already_redeemed)
            message.contains("invalid") || message.contains("used") -> getString(R.string.voucher_error_invalid_or_used)
            message.contains("insufficient") -> getString(R.string.billing_error_insufficient_balance)
            // An unrecognised message is shown as it is; an empty one shows the generic error with
            // the status, as in "(500)".
            message.isNotBlank() -> message
            else -> getString(R.string.billing_error_generic) + " (${e.code()})"
        }
    }

    /** The plans shown while the server's list can't be had. */
    internal fun getFallbackTariffs(): List<TariffDto> = listOf(
        fallbackTariff("xpn-m", getString(R.string.billing_monthly_plan), 5.0, 30, 1),
        fallbackTariff("xpn-y", getString(R.string.billing_annual_plan), 30.0, 365, 2),
    )

    /**
     * The title map holds only the current device language.
     */
    private fun fallbackTariff(id: String, title: String, price: Double, days: Int, order: Int) = TariffDto(
        id, id, "xpn", "xpn", null, mapOf(lang to title), null,
        price, "EUR", days, null, null, true, order
    )
}

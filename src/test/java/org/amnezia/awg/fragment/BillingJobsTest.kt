/*
 * Exercises the wallet dialog that the main screen's left button opens for a signed-in user, with
 * the account set up through ApiServer text commands before the wallet loads. Every test starts
 * with openWallet, which binds the `wallet` field to the view of the fragment tagged "billing".
 * The helpers buyFirstTariffWith and choose then walk from a tariff row to the payment-method list
 * and the dialog that follows it. Results are read from the bound views, the latest toast, the
 * shared preferences or the server's ticket list. Server changes such as an outage are undone in a
 * finally block, so later tests find the endpoint working.
 */
package org.amnezia.awg.fragment

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.BillingDialogFragmentBinding
import org.amnezia.awg.util.XTeleportTariffCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The wallet's jobs, from the main screen's left button as a signed-in user, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest : MainScreenHarness() {
    /**
     * Rebound whenever the dialog is reopened, because a reopened wallet has a new view and reads
     * through the old binding would see the closed one.
     */
    private lateinit var wallet: BillingDialogFragmentBinding

    /**
     * Order matters: the screen opens, the user signs in (setUp receives the login so commands can
     * shape that account), and only then is the left button pressed. The fragment tagged "billing"
     * must exist after idle, or the !! throws.
     */
    private fun openWallet(paid: Boolean = false, setUp: (String) -> Unit = {}) {
        open()
        signIn(paid, setUp)
        binding.btnLeftAction.performClick()
        idle()
        wallet = BillingDialogFragmentBinding.bind(screen.childFragmentManager.findFragmentByTag("billing")!!.requireView())
    }

    /**
     * Blocks the test thread on the API client with the current session's bearer token and keeps
     * only each ticket's description, which may be null; hence the null-safe checks in the
     * referral test.
     */
    private fun tickets() = runBlocking {
        XTeleportClient.api.getTickets("Bearer ${XTeleportSession.manager.currentToken()}")
    }.map { it.description }

    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Clicks the row of a list dialog whose adapter item text equals item exactly; first throws
     * when no row matches. The row view is obtained through the adapter, so it does not depend on
     * what the list has laid out.
     */
    private fun AlertDialog.choose(item: String) {
        val list = listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    /**
     * method is a string resource id, not an index. Its text is the label picked in the
     * payment-method dialog that the first row's buy button opens, after waiting for at least one
     * row.
     */
    private fun buyFirstTariffWith(method: Int) {
        waitFor { wallet.llTariffsDynamicContainer.childCount > 0 }
        wallet.llTariffsDynamicContainer.getChildAt(0).findViewById<View>(R.id.btn_buy).performClick()
        idle()
        latestDialog().choose(screen.getString(method))
    }

    /**
     * The expiry is set in the future and sent to the server as midnight UTC of that day.
     */
    @Test
    fun theAccountBlockShowsBalancePlanExpiryAndServicesFromTheServer() {
        val expiry = LocalDate.now().plusDays(20)
        openWallet(paid = true) { ApiServer.command("balance $it 12.5"); ApiServer.command("service $it rdp ${expiry}T00:00:00Z") }
        // The last known account paints first; the services come with the server's answer.
        waitFor { wallet.llActiveServicesContainer.texts().any { it.startsWith(screen.getString(R.string.billing_service_rdp_default)) } }
        // The server's 12.5 is shown with the euro sign and two decimals.
        assertEquals("€12.50", wallet.tvWalletBalance.text.toString())
        // The plan and expiry are only checked not to show their empty-state strings.
        assertFalse(wallet.tvActivePlanTitle.text.toString() == screen.getString(R.string.billing_no_active_subscription))
        assertFalse(wallet.tvExpirationDate.text.toString() == screen.getString(R.string.billing_no_expiration))
    }

    @Test
    fun tariffsComeInSortOrderAndTheFallbackPlansShowWhenTheServerFails() {
        openWallet()
        // The server offers four tariffs, and the rows must follow the server's sort order.
        waitFor { wallet.llTariffsDynamicContainer.childCount == 4 }
        val titles = (0 until 4).map { wallet.llTariffsDynamicContainer.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_title).text.toString() }
        assertEquals(listOf("Monthly", "Annual", "3GB Data Only", "Stealth"), titles)

        // A start without the server: nothing cached, and the tariffs endpoint fails.
        XTeleportTariffCache::class.java.getDeclaredField("tariffs").apply { isAccessible = true }.set(XTeleportTariffCache, null)
        // With the cached tariffs cleared by reflection and GET tariffs failing, only the built-in
        // plans can appear; the annual plan's string resource shows they did.
        ApiServer.command("outage GET tariffs")
        try {
            // Closing and pressing the left button again builds a new fragment that loads the
            // tariffs again.
            wallet.btnClose.performClick()
            binding.btnLeftAction.performClick()
            idle()
            wallet = BillingDialogFragmentBinding.bind(screen.childFragmentManager.findFragmentByTag("billing")!!.requireView())
            waitFor { wallet.llTariffsDynamicContainer.texts().contains(screen.getString(R.string.billing_annual_plan)) }
        } finally {
            // Restored even if the wait throws, so later tests get tariffs again.
            ApiServer.command("restore GET tariffs")
        }
    }

    @Test
    fun aBalancePurchaseNeedsTheTermsAndEnoughMoneyThenShowsThePlan() {
        openWallet()
        buyFirstTariffWith(R.string.billing_choice_balance_title)
        val terms = latestDialog()
        val pay = terms.getButton(DialogInterface.BUTTON_POSITIVE)
        // The terms dialog must hold exactly one checkbox; single throws otherwise.
        val accepted = terms.window!!.decorView.findViewsWithClass(CheckBox::class.java).single()
        // One click leaves pay disabled and a second enables it, so the box starts ticked. A click
        // on the disabled button must leave the dialog open.
        accepted.performClick()
        assertFalse(pay.isEnabled)
        pay.performClick()
        assertTrue(terms.isShowing)
        accepted.performClick()
        assertTrue(pay.isEnabled)
        pay.performClick()
        // The new account holds less than the first plan's €5, so the server refuses the purchase.
        waitFor { toast() == screen.getString(R.string.billing_error_insufficient_balance) }

        // €50 less the €5 plan leaves €45.00; the new terms dialog starts ticked, so pay is
        // pressed at once.
        ApiServer.command("balance $login 50")
        buyFirstTariffWith(R.string.billing_choice_balance_title)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { wallet.tvWalletBalance.text.toString() == "€45.00" }
        waitFor { wallet.tvActivePlanTitle.text.toString() != screen.getString(R.string.billing_no_active_subscription) }
        // A bought plan also sets hasUnlimitedXpn in the preferences.
        waitFor { prefs().getBoolean("hasUnlimitedXpn", false) }
    }

    @Test
    fun cardGooglePayAndStripeEachReachTheirEndpointAndShowTheAnswer() {
        openWallet()
        buyFirstTariffWith(R.string.billing_payment_method_card)
        val checkout = ShadowDialog.getLatestDialog()
        val fields = checkout.window!!.decorView.findViewsWithClass(EditText::class.java)
        // Card number, expiry and CVC go in that order, the order of the checkout's edit fields.
        fields[0].setText("4242424242424242"); fields[1].setText("12/30"); fields[2].setText("123")
        // The pay button is found by its text, the checkout string formatted with the plan's 5.00.
        checkout.window!!.decorView.findViewsWithText(screen.getString(R.string.billing_checkout_pay, "5.00")).single().performClick()
        pass(2600)
        // The match is on the payment-failed string formatted with an empty argument and trimmed,
        // so any server message that follows still matches.
        waitFor { toast()?.startsWith(screen.getString(R.string.billing_error_payment_failed, "").trim()) == true }
        checkout.window!!.decorView.findViewsWithText(screen.getString(R.string.billing_checkout_google_pay)).single().performClick()
        pass(2100)
        // Clears the card attempt's toast, so only a toast made after this point can satisfy the
        // wait.
        ShadowToast.reset()
        waitFor { toast()?.startsWith(screen.getString(R.string.billing_error_payment_failed, "").trim()) == true }
        checkout.dismiss()

        // With the checkout dismissed, the row's buy button is pressed directly and Stripe is
        // picked by its literal label.
        wallet.llTariffsDynamicContainer.getChildAt(0).findViewById<View>(R.id.btn_buy).performClick()
        idle()
        latestDialog().choose("Stripe")
        waitFor { toast()?.startsWith("Payment setup failed") == true }
    }

    @Test
    @Config(qualifiers = "ru")
    fun aRublePurchaseOpensThePaymentPageWithTheConvertedSum() {
        openWallet()
        buyFirstTariffWith(R.string.billing_payment_method_russian_card)
        // The stand-in's rate is 100 rubles a euro; the first plan costs €5.
        waitForPaymentPage(500, "xpn")
    }

    @Test
    fun aVoucherIsRefusedWhenEmptyOrUnknownToTheServer() {
        openWallet()
        wallet.btnActivateVoucherDialog.performClick()
        idle()
        val dialog = latestDialog()
        // Pressed with the field empty, the dialog refuses before any server call, so the toast is
        // checked without waiting.
        dialog.findViewById<View>(R.id.btn_dialog_activate)!!.performClick()
        assertEquals(screen.getString(R.string.billing_error_enter_voucher_code), toast())
        // Spaces are included around a code the server does not know.
        dialog.findViewById<EditText>(R.id.et_voucher_code)!!.setText(" NOPE-123 ")
        dialog.findViewById<View>(R.id.btn_dialog_activate)!!.performClick()
        waitFor { toast() == screen.getString(R.string.voucher_error_not_found) }
    }

    @Test
    fun topUpAsksTheAmountAndOpensTheRublePayment() {
        openWallet()
        wallet.btnTopUp.performClick()
        idle()
        val dialog = latestDialog()
        // 7 euros at the rate in the ruble test is 700 rubles.
        dialog.window!!.decorView.findViewsWithClass(EditText::class.java).single().setText("7")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForPaymentPage(700, "xpn")
    }

    @Test
    fun referralCopiesAndSharesTheCodeChecksAWithdrawalAndFilesTheRequests() {
        // Gives the account the code FRIEND7 and 20; the withdrawals below treat 50 as too much
        // and 10 as enough.
        openWallet { ApiServer.command("promo $it FRIEND7 20") }
        waitFor { wallet.tvRefCode.text.toString() == "FRIEND7" }
        assertEquals(View.VISIBLE, wallet.llReferralActiveContainer.visibility)
        // A tap on the code puts it on the clipboard.
        wallet.tvRefCode.performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("FRIEND7", clipboard.primaryClip!!.getItemAt(0).text.toString())
        wallet.btnSharePromo.performClick()
        // Sharing starts a chooser, and the share intent itself travels in its EXTRA_INTENT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("FRIEND7"))

        // Fills the withdraw dialog's two fields, address then amount, and presses OK. Both
        // latestDialog calls return the same open dialog.
        fun withdraw(address: String, amount: String) {
            wallet.btnWithdraw.performClick()
            idle()
            val fields = latestDialog().window!!.decorView.findViewsWithClass(EditText::class.java)
            fields[0].setText(address); fields[1].setText(amount)
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        withdraw("", "5")
        assertEquals(screen.getString(R.string.billing_error_fill_all_fields), toast())
        withdraw("TWallet1", "50")
        assertEquals(screen.getString(R.string.billing_error_withdraw_exceeds), toast())
        withdraw("TWallet1", "10")
        // An accepted withdrawal files a ticket whose description holds WITHDRAWAL and the
        // address.
        waitFor { tickets().any { it?.contains("WITHDRAWAL") == true && it.contains("TWallet1") } }

        wallet.btnBecomePartner.performClick()
        waitFor { toast() == screen.getString(R.string.billing_partnership_submitted) }
        wallet.btnBecomeReseller.performClick()
        waitFor { toast() == screen.getString(R.string.billing_reseller_submitted) }
        // One ticket each for the withdrawal, the partnership request and the reseller request.
        assertEquals(3, tickets().size)
    }

    /**
     * A depth-first walk that returns this view and every descendant that is an instance of type,
     * in child order. The tests index fields by that order.
     */
    private fun <T : View> View.findViewsWithClass(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findViewsWithClass(type) }
        else -> emptyList()
    }

    /**
     * Collects the views whose text contains text, ignoring case, using the platform's
     * three-argument findViewsWithText.
     */
    private fun View.findViewsWithText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
}

/*
 * Exercises the remote browser sheet through the same harness. Each test opens the sheet as a
 * freshly signed-in user in pro mode and drives it with clicks and waits against the ApiServer
 * test server. The browser field, set by openBrowser and reset after a reopen, feeds the plans and
 * buy getters, so they always read the current sheet. The tests cover where the plan list comes
 * from, the contact check and the unpaid order, the ruble payment in a Russian locale, and the
 * actions on an active service: copying the password, saving its config, renewing and changing the
 * password.
 */
package org.amnezia.awg.fragment

import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import org.amnezia.awg.ApiServer
import org.amnezia.awg.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The remote browser's jobs, from its button in HARD mode as a signed-in user, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteBrowserJobsTest : MainScreenHarness() {
    private lateinit var browser: RemoteBrowserDialogFragment
    private val plans get() = browser.requireView().findViewById<android.widget.RadioGroup>(R.id.rg_rdp_plans)
    private val buy get() = browser.requireView().findViewById<View>(R.id.btn_buy_browser)

    private fun openBrowser(setUp: (String) -> Unit = {}) {
        open()
        signIn(setUp = setUp)
        binding.btnModePro.performClick()
        binding.navRemoteBrowser.performClick()
        idle()
        // Found by type rather than by tag; single fails the test if no such sheet is attached, or
        // if more than one is.
        browser = screen.childFragmentManager.fragments.filterIsInstance<RemoteBrowserDialogFragment>().single()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun clickText(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text.toString() == text }.performClick()

    /**
     * True only while the latest dialog is showing and one of its TextViews has exactly this text;
     * false when no dialog has been shown at all.
     */
    private fun dialogShows(text: String) =
        ShadowDialog.getLatestDialog()?.let { it.isShowing && it.window!!.decorView.texts().contains(text) } == true

    /**
     * Fills only the contact, since this order has no name fields, presses buy and waits until the
     * confirmation AlertDialog shows.
     */
    private fun order() {
        browser.requireView().findViewById<TextView>(R.id.et_rdp_contact).text = "@ann"
        buy.performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        idle()
    }

    @Test
    fun plansComeFromTheServersTariffsOrTheFallbackPlans() {
        openBrowser()
        // While tariffs are served, the list holds only the single plan the server offers, with
        // its euro price in the label.
        waitFor { plans.texts() == listOf("Stealth (15.0 EUR)") }
        ApiServer.command("outage GET tariffs")
        try {
            browser.dismiss()
            binding.navRemoteBrowser.performClick()
            idle()
            browser = screen.childFragmentManager.fragments.filterIsInstance<RemoteBrowserDialogFragment>().single()
                // With GET tariffs failing, the reopened sheet lists the two fallback plans
                // instead, in this order.
                waitFor { plans.texts() == listOf("Stealth (15.0 EUR)", "Power (30.0 EUR)") }
        } finally {
            ApiServer.command("restore GET tariffs")
        }
    }

    @Test
    fun anOrderNeedsAContactThenAsksWithTheTermsIsPlacedAndReloadsTheTable() {
        openBrowser()
        // A single child means the server plan has loaded before buy is pressed with an empty
        // contact.
        waitFor { plans.childCount == 1 }
        buy.performClick()
        assertEquals(browser.getString(R.string.rdp_error_enter_contact), toast())
        order()
        // The confirmation carries the plan's price formatted as 15.00.
        assertTrue(dialogShows(browser.getString(R.string.balance_order_confirm_msg, "15.00")))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A new account has no balance, so the order is placed unpaid.
        waitFor { dialogShows(browser.getString(R.string.rdp_order_msg_unpaid)) }
    }

    @Test
    @Config(qualifiers = "ru")
    fun withTooSmallABalanceARussianOrderGoesToTheRublePayment() {
        openBrowser()
        waitFor { plans.childCount == 1 }
        order()
        // Confirming with an empty balance opens the payment page instead of placing an unpaid
        // order.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stand-in's rate is 100 rubles a euro; the plan costs €15.
        waitForPaymentPage(1500, "rdp")
    }

    @Test
    fun activeBrowsersAreListedWithCredentialsConfigRenewalAndPasswordChange() {
        val expiry = "${LocalDate.now().plusDays(9)}T00:00:00Z"
        openBrowser {
            // Registers an active RDP service before sign-in, with an address, user name, password
            // and config text for the table and dialogs.
            ApiServer.command("""service $it RDP $expiry {"rdp": {"id": "r1", "user_service_id": "s1", "ip": "198.51.100.7", "username": "ann", "password": "pw-7", "type": "rdp_stealth", "config_content": "full address:s:198.51.100.7"}}""")
        }
        val table = browser.requireView().findViewById<android.widget.TableLayout>(R.id.tl_rdp_table)
        waitFor { table.childCount > 1 }
        // The address, user name and password each appear as plain texts in the table.
        assertTrue(table.texts().containsAll(listOf("198.51.100.7", "ann", "pw-7")))
        // Clicking the password copies it as the first item of the primary clip.
        clickText(table, "pw-7")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("pw-7", clipboard.primaryClip!!.getItemAt(0).text.toString())

        clickText(table, browser.getString(R.string.rdp_btn_config))
        idle()
        assertTrue(dialogShows("full address:s:198.51.100.7"))
        // The config dialog's positive button saves the config text as rdp_stealth.rdp in the
        // app's external Downloads directory; the wait polls until the write completes.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val saved = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "rdp_stealth.rdp")
        waitFor { saved.isFile && saved.readText() == "full address:s:198.51.100.7" }

        clickText(table, browser.getString(R.string.rdp_btn_renew))
        // A balance of 0.00 against the 15.00 price gives the insufficient-balance dialog; a
        // balance of 20 then covers the price.
        waitFor { dialogShows(browser.getString(R.string.rdp_insufficient_balance_msg, "0.00", "15.00")) }
        latestDialog().dismiss()
        ApiServer.command("balance $login 20")
        clickText(table, browser.getString(R.string.rdp_btn_renew))
        waitFor { dialogShows(browser.getString(R.string.rdp_renew_confirm_msg, "15.00")) }
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == browser.getString(R.string.rdp_renew_success) }

        // Changing the password asks for confirmation first and reports success with a toast.
        clickText(table, browser.getString(R.string.rdp_pwd_change_btn))
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == browser.getString(R.string.rdp_pwd_change_success) }
    }
}

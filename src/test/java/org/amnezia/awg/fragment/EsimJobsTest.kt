/*
 * Drives the eSIM sheet end to end under Robolectric. Each test signs in a fresh account on the
 * ApiServer test server, switches the main screen to pro mode and opens the sheet. It then clicks
 * views and polls until the server's answers appear in the views' texts. The helpers all read the
 * sheet through esim, so openEsim must run before any of them. The tests cover where the tariffs
 * come from, order validation and confirmation, the ruble payment in a Russian locale, and the
 * config, install and renewal actions on an active eSIM.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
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

/** The eSIM dialog's jobs, from the eSIM button in HARD mode as a signed-in user, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EsimJobsTest : MainScreenHarness() {
    /**
     * Set by openEsim and reassigned whenever a test reopens the sheet; reading it before then
     * throws, because it is lateinit.
     */
    private lateinit var esim: EsimDialogFragment
    /**
     * A getter rather than a stored view, so after esim is reassigned it follows the reopened
     * sheet.
     */
    private val sheet get() = esim.requireView()

    /**
     * setUp receives the new login and runs before the app signs in, so server-side state such as
     * a service already exists on the first load. The fragment is looked up by its tag only after
     * idle lets the pending transaction run.
     */
    private fun openEsim(setUp: (String) -> Unit = {}) {
        open()
        signIn(setUp = setUp)
        binding.btnModePro.performClick()
        binding.navEsim.performClick()
        idle()
        esim = screen.childFragmentManager.findFragmentByTag("esim") as EsimDialogFragment
    }

    /**
     * Flattened texts of every TextView inside the tariff group, in view order; the list stays
     * empty until the tariffs have loaded.
     */
    private fun tariffs() = sheet.findViewById<RadioGroup>(R.id.rg_tariffs).texts()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun type(id: Int, text: String) = sheet.findViewById<TextView>(id).setText(text)

    private fun rows() = sheet.findViewById<TableLayout>(R.id.tl_esim_table)

    /**
     * Collects the views whose text contains the string, then clicks the first whose whole text
     * equals it, so a longer label with the same words is skipped. It throws if no view matches
     * exactly.
     */
    private fun clickText(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text.toString() == text }.performClick()

    /**
     * Fills both name fields and the contact, so validation passes, then presses order and waits
     * for an AlertDialog to show. The extra idle lets the dialog's texts and buttons settle before
     * callers read them.
     */
    private fun order() {
        type(R.id.et_esim_first_name, "Ann")
        type(R.id.et_esim_last_name, "Lee")
        type(R.id.et_contact_details, "@ann")
        sheet.findViewById<View>(R.id.btn_order_esim).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        idle()
    }

    @Test
    fun tariffsComeFromTheServerOrTheFallbackList() {
        openEsim()
        // Waits for a label served by the server before switching tariffs off, so the first sheet
        // has finished its load.
        waitFor { tariffs().any { it.startsWith("3GB Data Only") } }
        // From here GET tariffs fails on the server; the finally block restores it even when an
        // assertion fails.
        ApiServer.command("outage GET tariffs")
        try {
            esim.dismiss()
            binding.navEsim.performClick()
            idle()
            esim = screen.childFragmentManager.findFragmentByTag("esim") as EsimDialogFragment
            // The expected ids come from the sheet's own fallback list, so the check is that
            // exactly those ids are shown, in that order.
            val fallback = esim.getFallbackEsimTariffs().map { it.id }
            waitFor { sheet.findViewById<RadioGroup>(R.id.rg_tariffs).childCount > 0 }
            // Walks the group recursively and collects every RadioButton, including ones nested in
            // inner layouts, then compares each button's tag with the fallback ids.
            val shown = ArrayList<View>().also { list ->
                fun walk(v: View) { if (v is RadioButton) list += v else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
                walk(sheet.findViewById(R.id.rg_tariffs))
            }.map { it.tag }
            assertEquals(fallback, shown)
        } finally {
            ApiServer.command("restore GET tariffs")
        }
    }

    @Test
    fun anOrderNeedsNameAndContactThenAsksWithTheTermsAndIsPlacedUnpaid() {
        openEsim()
        waitFor { tariffs().isNotEmpty() }
        // With every field empty, the name toast comes first; the contact is checked only once
        // both names are filled.
        sheet.findViewById<View>(R.id.btn_order_esim).performClick()
        assertEquals(esim.getString(R.string.esim_toast_name_required), toast())
        type(R.id.et_esim_first_name, "Ann")
        type(R.id.et_esim_last_name, "Lee")
        sheet.findViewById<View>(R.id.btn_order_esim).performClick()
        assertEquals(esim.getString(R.string.esim_toast_contact_required), toast())

        order()
        // The price appears through balance_order_confirm_msg formatted with 10.00, taken as the
        // first text in the dialog that starts with the euro sign.
        assertEquals(esim.getString(R.string.balance_order_confirm_msg, "10.00"), latestDialog().texts().first { it.startsWith("€") })
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A new account has a zero balance, so confirming places the order unpaid and a dialog
        // with the unpaid-processing text follows.
        waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.texts().contains(esim.getString(R.string.esim_order_processing_unpaid)) } == true }
    }

    @Test
    @Config(qualifiers = "ru")
    fun withTooSmallABalanceARussianOrderGoesToTheRublePayment() {
        openEsim()
        waitFor { tariffs().isNotEmpty() }
        order()
        // Confirming with an empty balance sends the Russian locale to the payment page instead of
        // placing an unpaid order.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stand-in's rate is 100 rubles a euro; the eSIM plan costs €10.
        waitForPaymentPage(1000, "esim")
    }

    @Test
    fun activeEsimsAreListedAndTheirConfigInstallLinkAndRenewalWork() {
        // The expiry is nine days ahead in ISO form with a UTC suffix, so the service is still
        // active when the table loads.
        val expiry = "${LocalDate.now().plusDays(9)}T00:00:00Z"
        openEsim {
            // Registers an eSIM service for the new login before sign-in, carrying the config text
            // and QR code text that the later checks look for.
            ApiServer.command("""service $it eSIM $expiry {"esim": {"id": "e1", "user_service_id": "s1", "activation_key": null, "qr_code": "LPA:1${'$'}sm.example${'$'}K1", "type": "esim_data_3gb_10", "config_content": "[esim]\nkey = K1"}}""")
        }
        // Waits until the table has more than one child, which means the service row has been
        // added.
        waitFor { rows().childCount > 1 }
        val row = rows().texts()
        assertTrue(row.contains(esim.getString(R.string.billing_service_esim_3gb_data)))

        // The config button opens a dialog that shows config_content verbatim. Its download button
        // then writes the same text to config.conf in the app's external Downloads directory, and
        // the wait polls for that file.
        clickText(rows(), esim.getString(R.string.esim_btn_config))
        idle()
        val config = ShadowDialog.getLatestDialog()
        assertTrue(config.texts().contains("[esim]\nkey = K1"))
        clickText(config.window!!.decorView, esim.getString(R.string.esim_config_dialog_btn_download))
        val saved = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "config.conf")
        waitFor { saved.isFile && saved.readText() == "[esim]\nkey = K1" }
        config.dismiss()

        // The install dialog shows a link built from the QR code text. Clicking it starts an
        // activity whose data is exactly that link, read back from the shadow application.
        clickText(rows(), esim.getString(R.string.esim_btn_install))
        idle()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "https://app.example/esim/install?code=LPA:1\$sm.example\$K1")
        assertEquals("https://app.example/esim/install?code=LPA:1\$sm.example\$K1",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        ShadowDialog.getLatestDialog().dismiss()

        clickText(rows(), esim.getString(R.string.esim_btn_renew))
        // A fresh account has 0.00 against a 30.00 renewal, so the first try shows the
        // insufficient-balance dialog with both sums.
        waitFor { ShadowDialog.getLatestDialog()?.texts()?.contains(esim.getString(R.string.esim_dialog_insufficient_balance_msg, "0.00", "30.00")) == true }
        ShadowDialog.getLatestDialog().dismiss()
        // Raising the balance to 40 covers the 30.00 price, so the second try asks for
        // confirmation and then shows the success toast.
        ApiServer.command("balance $login 40")
        clickText(rows(), esim.getString(R.string.esim_btn_renew))
        waitFor { ShadowDialog.getLatestDialog()?.texts()?.contains(esim.getString(R.string.esim_dialog_renew_msg, "30.00")) == true }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == esim.getString(R.string.esim_toast_renew_success) }
    }

    private fun android.app.Dialog.texts() = window!!.decorView.texts()
}

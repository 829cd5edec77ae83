/*
 * Drives the settings dialog, the support sheet, the nothing-works report and the xGPS sheet from
 * their buttons on the main screen. tickets reads the current account's tickets straight from the
 * server with the session token, so the tests check what was actually sent, not only the toasts.
 * child finds a child fragment of the main screen by its tag. Two tests close the sheet or the
 * activity while a request is still in flight, and use crashesDuring to assert that no exception
 * is thrown meanwhile.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.R
import org.amnezia.awg.crashesDuring
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, the support ticket, "nothing works" and xGPS, each from its control on the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndSupportJobsTest : MainScreenHarness() {
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Sends the signed-in session's token as a bearer header and keeps only each ticket's
     * description, with an absent description becoming empty.
     */
    private fun tickets() = runBlocking {
        XTeleportClient.api.getTickets("Bearer ${XTeleportSession.manager.currentToken()}")
    }.map { it.description.orEmpty() }

    /**
     * The reified cast throws when no fragment has the tag, unless T is nullable, as in the eSIM
     * lookup below.
     */
    private inline fun <reified T> child(tag: String) = screen.childFragmentManager.findFragmentByTag(tag) as T

    @Test
    fun settingsSwitchesAreStoredAndAppliedTheLinksOpenAndTheKeyStatusShows() {
        open()
        signIn()
        binding.btnModePro.performClick()
        idle()
        // In pro mode the censorship indicator is visible; turning the risk switch off hides it
        // after one idle.
        assertEquals(View.VISIBLE, binding.llCensorshipSemaphore.visibility)
        binding.btnAppSettings.performClick()
        idle()
        val settings = latestDialog()
        // Setting isChecked in code fires the switches' listeners, and each writes its preference
        // at once. The auto-keys switch writes into remote_config rather than the app prefs.
        settings.findViewById<SwitchMaterial>(R.id.switch_risk_indicator)!!.isChecked = false
        idle()
        assertEquals(View.GONE, binding.llCensorshipSemaphore.visibility)
        settings.findViewById<SwitchMaterial>(R.id.switch_threat_alerts)!!.isChecked = false
        settings.findViewById<SwitchMaterial>(R.id.switch_auto_keys)!!.isChecked = false
        assertFalse(prefs().getBoolean("risk_indicator_enabled", true))
        assertFalse(prefs().getBoolean("threat_alerts_enabled", true))
        val remote = RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        assertFalse(remote.getBoolean("AUTO_UPDATE_ENABLED", true))

        // Each link button starts an activity, and its data is read back from the shadow
        // application.
        settings.findViewById<View>(R.id.btn_information_security)!!.performClick()
        assertEquals("https://security-info.example", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        settings.findViewById<View>(R.id.btn_about_product)!!.performClick()
        assertEquals("https://about-product.example", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        // Expanding the key status shows the not-installed text, because no keys were fetched in
        // this test.
        settings.findViewById<View>(R.id.key_status_toggle)!!.performClick()
        val status = settings.findViewById<TextView>(R.id.tv_key_status)!!
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(status.text.contains(screen.getString(R.string.settings_keys_not_installed)))
    }

    @Test
    fun aSupportTicketNeedsASignInAndAMessageThenReachesTheServer() {
        open()
        binding.btnSupport.performClick()
        idle()
        var sheet = child<SupportTicketDialogFragment>("support").requireView()
        // Without a sign-in, the send button only shows a toast asking for a login.
        sheet.findViewById<View>(R.id.btn_send_ticket).performClick()
        assertEquals("Please login first", toast())
        child<SupportTicketDialogFragment>("support").dismiss()

        signIn()
        binding.btnSupport.performClick()
        idle()
        sheet = child<SupportTicketDialogFragment>("support").requireView()
        // Signed in but with an empty message, the ticket is refused with a second toast.
        sheet.findViewById<View>(R.id.btn_send_ticket).performClick()
        assertEquals("Please describe your issue", toast())
        sheet.findViewById<EditText>(R.id.et_message).setText("The map does not load")
        sheet.findViewById<View>(R.id.btn_send_ticket).performClick()
        waitFor { toast() == screen.getString(R.string.support_success) }
        // Exactly one ticket reaches the server, with the typed text as its description.
        assertEquals(listOf("The map does not load"), tickets())

        // Closing the sheet while a ticket is on its way shows no error.
        binding.btnSupport.performClick()
        idle()
        sheet = child<SupportTicketDialogFragment>("support").requireView()
        sheet.findViewById<EditText>(R.id.et_message).setText("And the chat")
        sheet.findViewById<View>(R.id.btn_send_ticket).performClick()
        // dismissNow removes the sheet at once while the send is pending. Real-time sleeps let the
        // network answer arrive between idles, and the success toast still shows afterwards.
        assertEquals(emptyList<Throwable>(), crashesDuring {
            child<SupportTicketDialogFragment>("support").dismissNow()
            repeat(30) { Thread.sleep(100); idle() }
        })
        assertEquals(screen.getString(R.string.support_success), toast())
    }

    @Test
    fun nothingWorksReportsWithTheGeoipAnswerOrOffersEsimAndRemoteBrowser() {
        open()
        binding.btnNothingWorks.performClick()
        // A guest gets the login-first toast and no dialog.
        assertEquals(screen.getString(R.string.msg_login_first), toast())

        signIn()
        binding.btnNothingWorks.performClick()
        idle()
        // Confirming sends a report that includes a country code and the loopback address from the
        // geoip answer, and the success message follows.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { message(latestDialog()) == screen.getString(R.string.nothing_works_success_msg) }
        val report = tickets().single()
        assertTrue(report.contains(": DE") && report.contains("127.0.0.1"))

        // While ticket posting fails, the report cannot be sent and the dialog shows the
        // censorship message instead; finally lifts the outage.
        ApiServer.command("outage POST support/tickets")
        try {
            binding.btnNothingWorks.performClick()
            idle()
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { message(latestDialog()) == screen.getString(R.string.nothing_works_censorship_msg) }
        } finally {
            ApiServer.command("restore POST support/tickets")
        }
        // That dialog's positive button opens the eSIM sheet as a child fragment.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(child<EsimDialogFragment?>("esim")!!.isAdded)

        // Leaving the screen while a report is on its way shows nothing.
        binding.btnNothingWorks.performClick()
        idle()
        // The confirmation dialog is kept so the test can check that no newer dialog appears after
        // the activity is destroyed.
        val confirm = latestDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<Throwable>(), crashesDuring {
            main.pause().stop().destroy()
            // The lookup's answer, which the report waits for, comes in real time.
            repeat(30) { Thread.sleep(100); idle() }
        })
        assertEquals(confirm, latestDialog())
    }

    @Test
    fun xgpsButtonsOpenTheFinalReleaseNoticeWhichBothButtonsClose() {
        open()
        binding.navXgps.performClick()
        idle()
        val xgps = child<XGpsDialogFragment>("xgps")
        // Each triple pairs a control with the notice title it opens and the button that closes
        // it; each round checks that the notice is removed again.
        for ((control, title, close) in listOf(
            Triple(R.id.btn_enable_xgps, "xGPS Activation", R.id.btn_ok),
            Triple(R.id.btn_select_location, "Location Selection", R.id.btn_close),
        )) {
            xgps.requireView().findViewById<View>(control).performClick()
            idle()
            val notice = xgps.childFragmentManager.findFragmentByTag("final_release") as FinalReleaseDialogFragment
            assertEquals(title, notice.requireView().findViewById<TextView>(R.id.dialog_title).text.toString())
            notice.requireView().findViewById<View>(close).performClick()
            idle()
            assertFalse(notice.isAdded)
        }
    }
}

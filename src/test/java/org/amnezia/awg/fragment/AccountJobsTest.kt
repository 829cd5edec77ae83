/*
 * Drives the account features of TunnelListFragment and its AuthDialogFragment through their
 * buttons, against ApiServer, with FakeAndroidKeyStore installed first. Each test starts from the
 * first-run dialog, whose positive button opens registration and whose neutral button opens login.
 * Typed input is submitted with btn_action. Because replies from the server arrive on other
 * threads, the tests wait for them with awaitTrue instead of asserting straight away. Session
 * state lives in XTeleportSession.manager, which is process-wide, so every test begins signed out.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import androidx.biometric.HostBiometricAnswer
import org.amnezia.awg.ApiServer
import org.amnezia.awg.FakeAndroidKeyStore
import org.amnezia.awg.R
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.awaitTrue
import org.amnezia.awg.crashesDuring
import org.amnezia.awg.backend.session.RememberedCredentials
import org.amnezia.awg.backend.session.XTeleportSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs, each from its control on the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var screen: TunnelListFragment
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>

    @Before
    fun openMainScreen() {
        FakeAndroidKeyStore.install()
        ApiServer.start()
        // The session is process-wide, and the host keeps its objects from test to test.
        XTeleportSession.manager.let { runBlocking { it.logout() } }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        idle()
        screen = activity.supportFragmentManager.findFragmentById(R.id.list_fragment) as TunnelListFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun firstRunPrompt() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Pending main-thread work runs first so that the dialog fragment tagged "auth" is present and
     * has a view; otherwise requireView would fail.
     */
    private fun authDialog(): View {
        idle()
        return (screen.childFragmentManager.findFragmentByTag("auth") as AuthDialogFragment).requireView()
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The looper runs after the click so that immediate validation results, such as toasts and
     * field errors, are in place for the next assertion.
     */
    private fun View.submit() {
        findViewById<View>(R.id.btn_action).performClick()
        idle()
    }

    /**
     * This reflects only whether the manager holds a token; the screen update is waited for
     * separately.
     */
    private fun signedIn() = XTeleportSession.manager.currentToken() != null

    private fun register(login: String, password: String = "Secret-123") {
        firstRunPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dialog = authDialog()
        dialog.type(R.id.et_nickname, login)
        dialog.type(R.id.et_password, password)
        dialog.submit()
        // The nickname is shown in upper case, for example carol as CAROL, so the wait covers both
        // the token and the screen.
        awaitTrue { signedIn() && screen.binding!!.tvNickname.text == login.uppercase() }
    }

    @Test
    fun registerRefusesEmptyAndWeakInputThenSignsTheNewAccountIn() {
        firstRunPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val dialog = authDialog()
        // An empty form gives the fill-fields toast as soon as the looper has run.
        dialog.submit()
        assertEquals(screen.getString(R.string.auth_error_fill_fields), ShadowToast.getTextOfLatestToast())

        dialog.type(R.id.et_nickname, "alice")
        // weakpass is refused by the password rule. The error is set on the password field's
        // TextInputLayout rather than shown as a toast.
        dialog.type(R.id.et_password, "weakpass")
        dialog.submit()
        assertEquals(
            screen.getString(R.string.auth_invalid_password_error),
            dialog.findViewById<TextInputLayout>(R.id.til_password).error
        )

        dialog.type(R.id.et_password, "Secret-123")
        dialog.submit()
        awaitTrue { signedIn() && screen.binding!!.tvNickname.text == "ALICE" }
        // Once signed in, the left and right buttons change to wallet and logout.
        assertEquals(screen.getString(R.string.btn_wallet_title), screen.binding!!.tvLeftActionBtn.text)
        assertEquals(screen.getString(R.string.btn_logout_title), screen.binding!!.tvRightActionBtn.text)
    }

    @Test
    fun loginShowsAWrongPasswordThenSignsInAndRemembersTheCredentials() {
        // bob is registered on the server beforehand, so this test goes through login rather than
        // registration.
        ApiServer.register("bob", "Secret-123")
        firstRunPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val dialog = authDialog()
        dialog.type(R.id.et_nickname, "bob")
        dialog.type(R.id.et_password, "Wrong-123")
        dialog.submit()
        // The wrong password gives the invalid-credentials toast and leaves no token.
        awaitTrue { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.auth_error_invalid_credentials) }
        assertNull(XTeleportSession.manager.currentToken())

        dialog.type(R.id.et_password, "Secret-123")
        dialog.submit()
        awaitTrue { signedIn() && screen.binding!!.tvNickname.text == "BOB" }
        // A successful login also saves the login and password as RememberedCredentials; they are
        // loaded inside the wait.
        awaitTrue { runBlocking { XTeleportSession.rememberedCredentials.load() } == RememberedCredentials("bob", "Secret-123") }
    }

    @Test
    fun forgotPasswordSendsByContactMethodsAndShowsWalletInstructions() {
        firstRunPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The contact methods are sent one after another. After each success the dialog closes
        // with the recovery-sent toast, and the left button, which is login while signed out,
        // reopens it for the next round.
        for ((method, contact) in listOf(R.id.btn_recovery_email to "a@mail.example", R.id.btn_recovery_telegram to "@alice",
                R.id.btn_recovery_whatsapp to "+10000000000")) {
            val dialog = authDialog()
            dialog.findViewById<View>(R.id.btn_forgot_password).performClick()
            dialog.findViewById<View>(method).performClick()
            dialog.type(R.id.et_recovery_input, contact)
            dialog.findViewById<View>(R.id.btn_submit_recovery).performClick()
            awaitTrue { screen.childFragmentManager.findFragmentByTag("auth") == null }
            assertEquals(screen.getString(R.string.auth_recovery_sent), ShadowToast.getTextOfLatestToast())
            screen.binding!!.btnLeftAction.performClick()
        }
        // Closing the dialog while a request is on its way shows no error.
        var dialog = authDialog()
        dialog.findViewById<View>(R.id.btn_forgot_password).performClick()
        dialog.findViewById<View>(R.id.btn_recovery_email).performClick()
        dialog.type(R.id.et_recovery_input, "b@mail.example")
        dialog.findViewById<View>(R.id.btn_submit_recovery).performClick()
        // The toast count is taken after the request is sent, so any toast caused by its late
        // reply would change the count.
        val toasts = ShadowToast.shownToastCount()
        // The expected result is an empty list of throwables. Dismissing the dialog mid-request,
        // then giving the reply three seconds (30 sleeps of 100 ms, each followed by an idle),
        // must raise nothing.
        assertEquals(emptyList<Throwable>(), crashesDuring {
            (screen.childFragmentManager.findFragmentByTag("auth") as AuthDialogFragment).dismissNow()
            // The request's end, which the dialog waits for, comes in real time.
            repeat(30) { Thread.sleep(100); idle() }
        })
        assertEquals(toasts, ShadowToast.shownToastCount())

        screen.binding!!.btnLeftAction.performClick()
        dialog = authDialog()
        dialog.findViewById<View>(R.id.btn_forgot_password).performClick()
        // The USDT method shows the crypto instructions formatted with USDT TRC20 and hides the
        // submit button.
        dialog.findViewById<View>(R.id.btn_recovery_usdt).performClick()
        assertEquals(screen.getString(R.string.auth_instr_crypto, "USDT TRC20"), dialog.findViewById<TextView>(R.id.recovery_instruction).text)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_submit_recovery).visibility)
    }

    @Test
    fun logoutAfterConfirmationReturnsToGuest() {
        register("carol")
        // While signed in, the right button is logout; it asks for confirmation first, which the
        // positive button accepts.
        screen.binding!!.btnRightAction.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitTrue { !signedIn() && screen.binding!!.tvNickname.text == screen.getString(R.string.guest_mode) }
        assertEquals(screen.getString(R.string.btn_login_title), screen.binding!!.tvLeftActionBtn.text)
        // Logout also clears the remembered credentials.
        assertNull(runBlocking { XTeleportSession.rememberedCredentials.load() })
    }

    @Test
    fun anExpiredSessionShowsTheDialogThatLeadsToLogin() {
        register("dave")
        // The server revokes dave's session, so the refresh that follows is refused and must lead
        // to the session-expired dialog.
        ApiServer.command("revoke dave")
        screen.refreshProfile()
        awaitTrue { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
            ShadowDialog.getLatestDialog().window!!.decorView.findViewById<TextView>(android.R.id.message)?.text ==
                screen.getString(R.string.session_expired_message) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The expired dialog's positive button opens the auth dialog in login mode, with
        // arg_is_registering false.
        assertEquals(false, (screen.childFragmentManager.findFragmentByTag("auth") as AuthDialogFragment).requireArguments()
            .getBoolean("arg_is_registering"))
    }

    @Test
    fun profileRefreshSavesEntitlementsAndWarnsOfAnExpiryWithinThreeDays() {
        register("erin")
        // An expiry two days ahead falls within the three-day warning window, so the notice is
        // formatted with 2.
        val expiry = java.time.LocalDate.now().plusDays(2).toString()
        ApiServer.command("premium erin $expiry")
        // Back on the screen, the profile is refreshed.
        main.pause().resume()
        val prefs = screen.requireContext().getSharedPreferences("xteleport_prefs", 0)
        awaitTrue { prefs.getBoolean("hasUnlimitedXpn", false) }
        assertEquals(true, prefs.getBoolean("has_tariff", false))
        awaitTrue { screen.binding!!.btnRenew.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.billing_expires_in_days, 2), screen.binding!!.tvNotification.text)
        val notifications = shadowOf(screen.requireContext().getSystemService(android.app.NotificationManager::class.java))
        assertTrue(notifications.activeNotifications.any { it.id == 2002 })
    }

    @Test
    fun biometricQuickLoginFillsTheRememberedCredentials() {
        ApiServer.register("frank", "Secret-123")
        runBlocking { XTeleportSession.rememberedCredentials.save("frank", "Secret-123") }
        val biometrics = screen.requireContext().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // The biometric manager is set to report that authentication is possible, which makes the
        // login dialog show the biometric button.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        firstRunPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val dialog = authDialog()
        awaitTrue { dialog.findViewById<View>(R.id.btn_biometric_login).visibility == View.VISIBLE }
        idle()
        // After the prompt is answered with succeed, the remembered login must appear in
        // et_nickname and the session must be signed in.
        HostBiometricAnswer.succeed(screen.requireActivity())
        awaitTrue { signedIn() && screen.binding!!.tvNickname.text == "FRANK" }
        assertEquals("frank", dialog.findViewById<EditText>(R.id.et_nickname).text.toString())
    }
}

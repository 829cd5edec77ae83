package org.amnezia.awg.fragment

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.FakeAndroidKeyStore
import org.amnezia.awg.R
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.awaitTrue
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** The main screen as the app starts it, a guest past the first start, against the stand-in server. */
abstract class MainScreenHarness {
    protected lateinit var main: ActivityController<MainActivity>
    protected val screen get() = main.get().supportFragmentManager.findFragmentById(R.id.list_fragment) as TunnelListFragment
    protected val binding get() = screen.binding!!
    protected var login = ""

    protected fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)

    @Before
    fun startAsAGuest() {
        FakeAndroidKeyStore.install()
        // The screen's endless animations would otherwise move the host's clock on every idle;
        // the tests move it themselves.
        ShadowChoreographer.setPaused(true)
        ApiServer.start()
        runBlocking { XTeleportSession.manager.logout() }
        prefs().edit().putBoolean("is_first_run", false).putBoolean("is_first_run_done", true).commit()
    }

    @After
    fun releaseTheClock() = ShadowChoreographer.setPaused(false)

    protected fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The first frame, which the paused clock holds back, runs the data binding.
        binding.executePendingBindings()
    }

    /** A moment of the host's clock, which the tests move themselves. */
    protected fun idle() = pass(20)

    protected fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = awaitTrue(timeoutMs) { idle(); condition() }

    /**
     * Signs in at the stand-in as the login dialog does; [setUp] runs the tests' commands for the
     * new account first (a plan, a balance).
     */
    protected fun signIn(paid: Boolean = false, setUp: (String) -> Unit = {}) {
        login = "jobs${System.nanoTime() % 1_000_000_000}"
        ApiServer.register(login, "Secret-123")
        if (paid) ApiServer.command("premium $login ${LocalDate.now().plusDays(30)}")
        setUp(login)
        val response = runBlocking { XTeleportClient.auth.login(LoginRequest(login, "Secret-123")) }
        screen.onAuthSuccess(response.user)
        idle()
        ShadowDialog.getLatestDialog()?.dismiss()
        idle()
    }

    /** Waits until the ruble payment page opens for the signed-in user with that sum and type. */
    protected fun waitForPaymentPage(sum: Int, type: String) = waitFor {
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString ==
            "https://payments.example/pay/?name=$login&sum=$sum&type=$type"
    }

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    protected fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}

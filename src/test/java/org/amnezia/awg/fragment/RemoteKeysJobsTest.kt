/*
 * Tests the remote settings and key flow against the settings server, which is started before each
 * test alongside the API server the harness starts. check runs RemoteConfigWorker once and returns
 * its result. RemoteKeyUpdateManager holds the stored state the tests read back: the pending
 * update, the installed T1 and T2 counts and the country groups. One test drives the worker
 * directly. The other two let a check stage keys, then either accept the main screen's prompt or
 * decline it and install the keys from the settings dialog. TunShadow is registered for the whole
 * class.
 */
package org.amnezia.awg.fragment

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.ListenableWorker
import com.github.kr328.clash.core.bridge.Bridge
import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.TunShadow
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.runWorker
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Remote settings and keys from the settings stand-in: the worker's check, the prompt on the main
 * screen, "update keys now", and what the installed keys change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunShadow::class])
class RemoteKeysJobsTest : MainScreenHarness() {
    /**
     * Read on each access, so it always refers to the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file where the worker stores remote settings such as CENSORSHIP_LEVEL and
     * MARQUEE_TEXT, and where the auto-update flag is kept.
     */
    private val remote get() = app.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

    @Before
    fun startTheSettingsServer() = ApiServer.startSettings()

    /**
     * Runs one RemoteConfigWorker to completion with the app context and returns its
     * ListenableWorker.Result.
     */
    private fun check() = runWorker(app, ::RemoteConfigWorker)

    /**
     * Country codes of the stored key groups for one node type, in the manager's order.
     */
    private fun countries(type: NodeType) = RemoteKeyUpdateManager.countryGroups(app, type).map { it.countryCode }

    @Test
    fun theWorkersCheckStoresTheSettingsAndPublishesTheNewKeysOnce() {
        // With automatic updates off, the worker still reports success but stores no settings.
        RemoteKeyUpdateManager.setAutomaticUpdateEnabled(app, false)
        assertEquals(ListenableWorker.Result.success(), check())
        assertFalse(remote.contains("CENSORSHIP_LEVEL"))
        RemoteKeyUpdateManager.setAutomaticUpdateEnabled(app, true)

        // The primary address answers nothing here, so the check goes on to the backup one.
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals("yellow", remote.getString("CENSORSHIP_LEVEL", null))
        assertEquals("Keys renewed", remote.getString("MARQUEE_TEXT", null))
        // The fetched document stages three keys as one pending update and posts a notification
        // titled for the new keys.
        assertTrue(RemoteKeyUpdateManager.hasPendingUpdate(app))
        assertEquals(3, RemoteKeyUpdateManager.pendingUpdateCount(app))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getString("android.title") == "New VPN keys available" })

        // The same document again: the server answers 304 and nothing changes.
        RemoteKeyUpdateManager.declinePendingUpdate(app)
        assertEquals(ListenableWorker.Result.success(), check())
        assertFalse(RemoteKeyUpdateManager.hasPendingUpdate(app))
        assertEquals("CURRENT", RemoteKeyUpdateManager.status(app).lastCheckState)
    }

    @Test
    fun thePromptInstallsTheKeysAndTheServerPickerAndT2FollowThem() {
        // A check before the screen opens stages three keys, so the main screen shows its update
        // prompt on start.
        check()
        open()
        waitFor { latestDialog().isShowing }
        assertEquals(screen.getString(R.string.remote_key_update_message, 3), message(latestDialog()))
        // Accepting installs all three keys and reports the count in a toast.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.remote_key_update_success, 3) }

        // The installed keys replace the endpoints of the tunnels client1 and client2; each has a
        // single peer whose endpoint now begins with the new host.
        val tunnels = runBlocking { Application.getTunnelManager().getTunnels() }
        fun endpoint(name: String) = runBlocking { tunnels[name]!!.getConfigAsync() }.peers.single().endpoint.toString()
        assertTrue(endpoint("client1").startsWith("az-1.example"))
        assertTrue(endpoint("client2").startsWith("kz-1.example"))
        // Two keys become T1 country groups and one becomes a T2 group, whose config is written
        // under remote_keys in the files directory.
        assertEquals(listOf("AZ", "KZ"), countries(NodeType.T1))
        assertEquals(listOf("FR"), countries(NodeType.T2))
        assertTrue(File(app.filesDir, "remote_keys/config1.yaml").readText().contains("fr-1.example"))

        signIn()
        binding.btnChangeServerLink.performClick()
        idle()
        val rows = latestDialog().findViewById<LinearLayout>(R.id.server_picker_list)!!
        // After sign-in, the server picker lists one row for each of the two T1 groups.
        assertEquals(2, rows.childCount)
        latestDialog().dismiss()

        // A START intent for the Clash service naming config1.yaml; the wait ends once the loaded
        // config contains the T2 host written by the install.
        val start = Intent(app, ClashService::class.java).setAction("START")
            .putExtra("config_asset", "config1.yaml").putExtra("connection_generation", 99L)
        val service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1)
        waitFor { Bridge.loadedConfig?.contains("fr-1.example") == true }
        // Destroys the service so it does not outlive the test.
        service.destroy()
    }

    @Test
    fun declinedKeysStayUninstalledAndUpdateKeysNowInstallsThem() {
        check()
        open()
        waitFor { latestDialog().isShowing }
        // Declining the prompt clears the pending update and installs no T1 keys.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(RemoteKeyUpdateManager.hasPendingUpdate(app))
        assertEquals(0, RemoteKeyUpdateManager.status(app).installedT1Count)

        binding.btnAppSettings.performClick()
        idle()
        val settings = latestDialog()
        // The update-keys button in settings installs the three keys at once, two T1 and one T2,
        // and the status text starts with the updated-now message.
        settings.findViewById<android.view.View>(R.id.btn_update_keys)!!.performClick()
        val status = settings.findViewById<TextView>(R.id.tv_key_status)!!
        waitFor { status.text.startsWith(screen.getString(R.string.settings_keys_updated_now, 3)) }
        assertEquals(2, RemoteKeyUpdateManager.status(app).installedT1Count)
        assertEquals(1, RemoteKeyUpdateManager.status(app).installedT2Count)
    }
}

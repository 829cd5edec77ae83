/*
 * Drives the main screen's connect, disconnect, mode, protocol, server and recovery controls under
 * Robolectric, with TunShadow in place of the tun device. GoBackend's VpnService is created by
 * hand before each test. Tunnel state is read from the tunnel manager, from the preferences the
 * screen writes, and from toasts and dialogs, while ClashService work is seen through the service
 * intents the app starts. runClashCommands delivers those intents to the one controller kept in
 * `clash` and keeps ActivityManager's running list in line with Bridge's loaded config; the @After
 * destroys that controller. Timers drive much of the flow, so tests move the clock with pass and
 * poll with waitFor.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import com.github.kr328.clash.core.bridge.Bridge
import org.amnezia.awg.ConnectionRecoveryReceiver
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.util.ClashConfigSanitizer
import org.amnezia.awg.util.ConnectionFailoverPolicy
import org.amnezia.awg.util.RecoveryProtocol
import java.io.File
import android.content.res.ColorStateList
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.Application
import org.amnezia.awg.FakeAndroidKeyStore
import org.amnezia.awg.R
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.awaitTrue
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.TunShadow
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.backend.session.XTeleportSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen's connection jobs, each from its control, through GoBackend and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunShadow::class])
class ConnectionJobsTest : MainScreenHarness() {
    @Before
    fun allowTheVpn() {
        // A null prepare result means consent is already given, so connects proceed without the
        // consent activity.
        ShadowVpnService.setPrepareResult(null)
        // Android creates the VPN service when GoBackend starts it; the host leaves that to the test.
        Robolectric.buildService(GoBackend.VpnService::class.java).create()
    }

    @After
    fun stopClash() {
        // Destroys the service built by runClashCommands, so the next test starts without one.
        clash?.destroy()
    }

    /**
     * Names of the tunnels the tunnel manager reports as UP, read by blocking on the suspending
     * getTunnels.
     */
    private fun upTunnels() = runBlocking { Application.getTunnelManager().getTunnels() }
        .filter { it.state == Tunnel.State.UP }.map { it.name }

    /**
     * Same yyyy-MM-dd form as the saved last_date, so used_seconds counts as today's.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Test
    fun connectChecksTheDailyLimitAndTheConsentThenBringsTheClientUp() {
        // 601 seconds is past the 10-minute limit of 600 s, so the tap is refused and the switch
        // stays off.
        prefs().edit().putString("last_date", today()).putInt("used_seconds", 601).commit()
        open()
        binding.breakerContainer.performClick()
        idle()
        assertEquals("Daily time limit reached.", ShadowToast.getTextOfLatestToast())
        assertFalse(binding.tunnelSwitch.isChecked)

        prefs().edit().putInt("used_seconds", 0).commit()
        // A non-null prepare result makes the app ask for consent with this intent; cancelling
        // must clear user_wants_connect and leave nothing up.
        val consent = Intent("android.net.vpn.action.CONSENT")
        ShadowVpnService.setPrepareResult(consent)
        binding.tunnelSwitch.performClick()
        idle()
        val asked = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(prefs().getBoolean("user_wants_connect", true))
        assertFalse(binding.tunnelSwitch.isChecked)
        assertTrue(upTunnels().isEmpty())

        ShadowVpnService.setPrepareResult(null)
        binding.breakerContainer.performClick()
        waitFor { upTunnels().isNotEmpty() }
        // The tunnel is named client plus fast_index plus one, so index 0 brings up client1.
        assertEquals(listOf("client${prefs().getInt("fast_index", -1) + 1}"), upTunnels())
        assertTrue(binding.tunnelSwitch.isChecked)
        assertTrue(binding.tvCurrentMode.text.startsWith(screen.getString(R.string.status_protected)))
        // 2048 bytes through the tun show as 2.0 KB upload once the clock has moved on by a
        // second.
        TunShadow.writePacket(2048)
        waitFor { pass(1000); binding.uploadSpeed.text.toString() == "2.0 KB" }
    }

    @Test
    fun disconnectAsksFirstThenTakesEveryTunnelDown() {
        open()
        binding.breakerContainer.performClick()
        waitFor { upTunnels().isNotEmpty() }

        // The second tap asks for confirmation; the negative button keeps the single tunnel up and
        // the switch on.
        binding.breakerContainer.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(binding.tunnelSwitch.isChecked)
        assertEquals(1, upTunnels().size)

        // This time the positive button takes every tunnel down and turns the switch off.
        binding.breakerContainer.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { upTunnels().isEmpty() && !binding.tunnelSwitch.isChecked }
        assertTrue(binding.tvCurrentMode.text.startsWith(screen.getString(R.string.status_disconnected)))
    }

    /**
     * Sends a down and an up 100 ms apart at y 100 with no moves in between; in these tests, going
     * from 600 to 50 switches a signed-in user to HARD.
     */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100f, 0))
        idle()
    }

    /** The configs of the START commands sent to ClashService since the last call. */
    private fun startedClashConfigs(): List<String> {
        // Drains Robolectric's queue of started services, so each call sees only what was started
        // since the last one. Non-START intents are consumed but left out of the result.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedService }.filter { it.action == "START" }
            .map { it.getStringExtra("config_asset")!! }.toList()
    }

    @Test
    fun hardModeIsRefusedToAGuestAndSwitchesASignedInUserWithAReconnect() {
        open()
        // A guest gets a toast for the extended mode, and the swipe leaves current_mode at FAST.
        binding.btnModePro.performClick()
        idle()
        assertEquals(screen.getString(R.string.extended_mode_registered_only), ShadowToast.getTextOfLatestToast())
        swipe(binding.mainContainer, 600f, 50f)
        assertEquals("FAST", prefs().getString("current_mode", "FAST"))

        signIn()
        waitFor { upTunnels().isNotEmpty() }
        // The switch to HARD must reconnect, and the test checks this by connection_generation
        // rising.
        val generation = prefs().getLong("connection_generation", 0)
        swipe(binding.mainContainer, 600f, 50f)
        assertEquals("HARD", prefs().getString("current_mode", null))
        pass(700)
        waitFor { upTunnels().isNotEmpty() }
        assertTrue(prefs().getLong("connection_generation", 0) > generation)
        // Logging out leaves a guest no HARD mode.
        binding.btnRightAction.performClick()
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { prefs().getBoolean("is_guest", false) }
        assertEquals("FAST", prefs().getString("current_mode", null))
    }

    @Test
    fun protocolButtonsPickASlotOfTheOtherProtocolOrStepAndWrap() {
        open()
        signIn()
        binding.btnModePro.performClick()
        idle()
        binding.btnHardMode.performClick()
        idle()
        assertEquals("T2", prefs().getString("active_protocol", null))
        val count = RemoteKeyUpdateManager.availableT2SlotCount(screen.requireContext())
        // Each press moves hard_index on by one modulo the slot count; with 3 slots, 2 goes to 0.
        // Repeating count times crosses the wrap once.
        repeat(count) {
            val before = prefs().getInt("hard_index", -1)
            binding.btnHardMode.performClick()
            idle()
            assertEquals((before + 1) % count, prefs().getInt("hard_index", -1))
        }
        // The FAST button makes T1 the active protocol again.
        binding.btnFastMode.performClick()
        idle()
        assertEquals("T1", prefs().getString("active_protocol", null))
    }

    @Test
    fun pickingACountryTurnsFallbackOffAndReconnectsAndTheSwitchTurnsItBackOn() {
        open()
        signIn()
        binding.btnModePro.performClick()
        waitFor { upTunnels().isNotEmpty() }
        binding.btnChangeServerLink.performClick()
        idle()
        // There is one row per T1 country group, in the order countryGroups returns them.
        val rows = latestDialog().findViewById<LinearLayout>(R.id.server_picker_list)!!
        val groups = RemoteKeyUpdateManager.countryGroups(screen.requireContext(), NodeType.T1)
        assertEquals(groups.size, rows.childCount)
        val generation = prefs().getLong("connection_generation", 0)
        // The last row stores its country code, turns fallback off, puts fast_index inside that
        // group's slots and reconnects.
        rows.getChildAt(groups.lastIndex).performClick()
        idle()
        assertFalse(prefs().getBoolean("is_fallback_enabled", true))
        assertEquals(groups.last().countryCode, prefs().getString("selected_country", null))
        assertTrue(prefs().getInt("fast_index", -1) in groups.last().slots)
        pass(700)
        waitFor { upTunnels().isNotEmpty() }
        assertTrue(prefs().getLong("connection_generation", 0) > generation)

        // Setting isChecked directly, without a click, is enough for the switch to turn fallback
        // back on.
        binding.switchFallback.isChecked = true
        idle()
        assertTrue(prefs().getBoolean("is_fallback_enabled", false))
    }

    @Test
    @Config(qualifiers = "ru")
    fun redModeAsksAGuestToSignInAUserWithoutATariffToPayAndConnectsAPaidOneThroughRussia() {
        open()
        // Setting the switch opens a dialog instead of turning the mode on; its message depends on
        // whether the user is a guest, unpaid or paid.
        binding.switchRedModeInline.isChecked = true
        idle()
        assertEquals(
            screen.getString(R.string.red_alert_auth_required_message),
            message(latestDialog())
        )
        latestDialog().dismiss()
        signIn()
        binding.switchRedModeInline.isChecked = true
        idle()
        assertEquals(screen.getString(R.string.red_mode_premium_only_msg), message(latestDialog()))
        latestDialog().dismiss()

        signIn(paid = true)
        binding.switchRedModeInline.isChecked = true
        idle()
        val choice = latestDialog()
        assertTrue(message(choice).endsWith(screen.getString(R.string.red_alert_choice_message, 3)))
        // The negative button takes the route whose tunnel names start with russia_ and marks red
        // mode active.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { upTunnels().any { it.startsWith("russia_") } }
        assertTrue(prefs().getBoolean("is_red_mode_active", false))

        // Back in FAST mode a Russian locale reconnects through T2.
        startedClashConfigs()
        binding.switchRedModeInline.isChecked = false
        // The earlier drain means only START commands sent after the switch went off count, and no
        // tunnel stays up.
        waitFor { startedClashConfigs().any { it.startsWith("config") } }
        assertFalse(prefs().getBoolean("is_red_mode_active", true))
        assertTrue(upTunnels().isEmpty())
    }

    @Test
    fun aFailedConnectivityCheckOffersTheNextServer() {
        open()
        binding.breakerContainer.performClick()
        waitFor { upTunnels().isNotEmpty() }
        val before = upTunnels().single()
        // The probe's public hosts resolve nowhere here, which is the truth for the engine stand-in.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(screen.getString(R.string.traffic_issue_msg), message(latestDialog()))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pass(900)
        // The next slot: client2 after client1; after the last T1 slot, the first T2 one.
        if (before == "client1") waitFor { upTunnels() == listOf("client2") }
        else waitFor { startedClashConfigs().contains("config1.yaml") }
        // A failed check that lands after the screen has gone changes nothing.
        ConnectivityFallbackAction(TunnelListFragment()).execute()
    }

    @Test
    fun aConnectThatFailsRotatesThenGivesUpAfterTheSecondAttempt() {
        open()
        // Refused in the try block and allowed again in finally. The first failure shows the
        // rotate toast; after the second, the switch and user_wants_connect go off.
        TunShadow.refuse = true
        try {
            binding.breakerContainer.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Connection failed, trying next..." }
            waitFor { pass(500); !binding.tunnelSwitch.isChecked }
            assertFalse(prefs().getBoolean("user_wants_connect", true))
            assertTrue(upTunnels().isEmpty())
        } finally {
            TunShadow.refuse = false
        }
    }

    @Test
    fun firstStartPicksAConfigAndConnectsByItselfWithoutADropNotice() {
        // Cleared preferences make this a first start, and the screen picks a slot and connects
        // without a tap.
        prefs().edit().clear().commit()
        open()
        waitFor { upTunnels().isNotEmpty() }
        assertEquals(listOf("client${prefs().getInt("fast_index", -1) + 1}"), upTunnels())
        // Notifications are told apart by their android.title extra.
        val notifications = shadowOf(screen.requireContext().getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.none { it.extras.getString("android.title") == "Connection Drop" })
    }

    @Test
    fun hardModeShowsTheCheckersAndTheSemaphoreAndDetectsTheCountry() {
        // A yellow level in remote_config, with the risk indicator on, must show the semaphore and
        // tint its yellow dot.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            .edit().putString("CENSORSHIP_LEVEL", "yellow").commit()
        prefs().edit().putBoolean("risk_indicator_enabled", true).commit()
        open()
        // The test waits for DE as the detected country before signing in.
        waitFor { prefs().getString("user_country", null) == "DE" }
        signIn()
        binding.btnModePro.performClick()
        waitFor { upTunnels().isNotEmpty() }
        assertEquals(View.VISIBLE, binding.llCensorshipSemaphore.visibility)
        assertEquals(ColorStateList.valueOf(0xFFFFD600.toInt()), binding.dotCensorshipYellow.backgroundTintList)
        assertEquals(View.VISIBLE, binding.connectionCheckerLayout.visibility)
        // x.com and the rest resolve nowhere here: each checker ends red.
        waitFor { pass(1000); binding.statusDotTelegram.backgroundTintList == ColorStateList.valueOf(0xFFFF4D55.toInt()) }
    }

    @Test
    fun theDailyLimitIsCountedWhileConnectedAndEndsTheConnection() {
        // 597 of 600 seconds are used, so about 3 s of connection remain.
        prefs().edit().putString("last_date", today()).putInt("used_seconds", 597).commit()
        open()
        binding.breakerContainer.performClick()
        waitFor { upTunnels().isNotEmpty() }
        pass(1000)
        // After one more second, 2 s are left, shown as 0:02, which the prefix 0:0 matches.
        assertTrue(binding.tvDailyLimitRemaining.text.startsWith("Daily limit 10 min: 0:0"))
        // Allows up to 15 s for the counter to reach 600 and take the tunnel down.
        waitFor(15_000) { upTunnels().isEmpty() }
        assertTrue(prefs().getInt("used_seconds", 0) >= 600)
        assertEquals("Daily time limit reached.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The single ClashService under test: built on the first delivered intent and reused for later
     * ones, null until then, and destroyed after each test.
     */
    private var clash: org.robolectric.android.controller.ServiceController<ClashService>? = null

    /**
     * Plays Android's part for ClashService: the commands the app started are delivered to one
     * service, which the running-services list then shows until it stops.
     */
    private fun runClashCommands(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Drains every started service, keeping ClashService's; other started services are
        // consumed and lost.
        val started = generateSequence { shadowOf(app).nextStartedService }.filter {
            it.component?.className == ClashService::class.java.name
        }.toList()
        // The creating intent gets startId 1; intents for an existing controller get n + 2.
        started.forEachIndexed { n, intent ->
            clash = clash?.withIntent(intent)?.also { it.startCommand(0, n + 2) }
                ?: Robolectric.buildService(ClashService::class.java, intent).create().startCommand(0, 1)
        }
        // The running-services list shows ClashService exactly while Bridge has a config loaded,
        // and is empty otherwise.
        val running = Bridge.loadedConfig != null
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            if (running) listOf(ActivityManager.RunningServiceInfo().apply {
                service = ComponentName(app, ClashService::class.java)
            }) else emptyList()
        )
        return started.filter { it.action == "START" }.map { it.getStringExtra("config_asset")!! }
    }

    @Test
    fun t2ConnectsFromItsButtonShowsTrafficStepsThroughItsSlotsAndStops() {
        open()
        signIn()
        binding.btnModePro.performClick()
        waitFor { upTunnels().isNotEmpty() }
        runClashCommands()
        // T1's tun was the last one; T2 establishes its own after it loads the config.
        TunShadow.lastTun = null
        binding.btnHardMode.performClick()
        var configs = emptyList<String>()
        waitFor { configs = runClashCommands(); configs.isNotEmpty() }
        // The START config is config plus hard_index plus one, so index 0 gives config1.yaml.
        assertEquals(listOf("config${prefs().getInt("hard_index", -1) + 1}.yaml"), configs)
        waitFor { TunShadow.lastTun != null && Bridge.loadedConfig != null }
        assertTrue(upTunnels().isEmpty())
        assertTrue(binding.tvCurrentMode.text.startsWith(screen.getString(R.string.status_protected)))
        // The core counts from the start of the process, earlier tests' traffic included.
        val shown = String.format(Locale.US, "%.1f KB", (Bridge.queryTrafficTotal().first + 3072) / 1024f)
        TunShadow.writePacket(3072)
        // Each poll also delivers any new service commands while waiting for the upload text.
        waitFor { runClashCommands(); binding.uploadSpeed.text.toString() == shown }

        val before = prefs().getInt("hard_index", -1)
        binding.btnHardMode.performClick()
        waitFor { configs = runClashCommands(); configs.isNotEmpty() }
        val count = RemoteKeyUpdateManager.availableT2SlotCount(screen.requireContext())
        // The next press starts config at (before + 1) % count + 1; with 3 slots and before 2,
        // config1.yaml.
        assertEquals(listOf("config${(before + 1) % count + 1}.yaml"), configs)

        binding.breakerContainer.performClick()
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { runClashCommands(); Bridge.loadedConfig == null && !binding.tunnelSwitch.isChecked }
        // The stop is confirmed by a STOPPED broadcast among those Robolectric recorded.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "STOPPED" })
    }

    @Test
    @Config(qualifiers = "ru")
    fun redModesT2ChoiceRunsThePackagedMoscowConfigOverADownloadedOne() {
        val app = RuntimeEnvironment.getApplication()
        // A downloaded moscow.yaml exists under remote_keys/russia, but the loaded config must
        // equal the sanitized packaged asset.
        File(app.filesDir, "remote_keys/russia").apply { mkdirs() }.resolve("moscow.yaml").writeText("proxies: [downloaded]\n")
        open()
        signIn(paid = true)
        runClashCommands()
        binding.switchRedModeInline.isChecked = true
        idle()
        // The positive button picks T2, which starts russia/moscow.yaml.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { runClashCommands().contains("russia/moscow.yaml") }
        val packaged = app.assets.open("russia/moscow.yaml").bufferedReader().use { it.readText() }
        waitFor { Bridge.loadedConfig == ClashConfigSanitizer.sanitize(packaged) }
    }

    @Test
    fun aFailedRouteMovesToTheNextSlotAndTheScreenKeepsItButAStaleReportChangesNothing() {
        // Earlier commands, so that a stale report has a generation of its own (0 means "any").
        prefs().edit().putLong("connection_generation", 5).commit()
        open()
        binding.breakerContainer.performClick()
        waitFor { upTunnels().isNotEmpty() }
        val app = RuntimeEnvironment.getApplication()
        // Sends a route failure to the app's own receiver, tagged with generation.
        fun report(generation: Long) = app.sendBroadcast(
            Intent(ConnectionRecoveryReceiver.ACTION_ROUTE_FAILED).setPackage(app.packageName)
                .putExtra(ConnectionRecoveryReceiver.EXTRA_GENERATION, generation)
        )
        // One below the current generation is stale: after 2 s the same client tunnel is still up.
        val stale = prefs().getLong("connection_generation", 0) - 1
        report(stale)
        pass(2000)
        val fast = prefs().getInt("fast_index", -1)
        assertEquals(listOf("client${fast + 1}"), upTunnels())

        // The expected next slot comes from ConnectionFailoverPolicy.next given the current T1
        // index, hard_index and both slot counts; the !! requires it to offer one.
        val expected = ConnectionFailoverPolicy.next(false, RecoveryProtocol.T1, fast, prefs().getInt("hard_index", 0),
            RemoteKeyUpdateManager.availableT1SlotCount(app), RemoteKeyUpdateManager.availableT2SlotCount(app))!!
        // A report with the current generation moves to that slot, by a T1 tunnel or a T2
        // config1.yaml start.
        report(prefs().getLong("connection_generation", 0))
        waitFor { prefs().getString("active_protocol", null) == expected.protocol.name && prefs().getInt("fast_index", -1) == expected.fastIndex }
        if (expected.protocol == RecoveryProtocol.T1) waitFor { upTunnels() == listOf("client${expected.fastIndex + 1}") }
        else waitFor { runClashCommands().contains("config1.yaml") }
        // The screen reloaded what the recovery wrote, so its own saves keep it.
        pass(3000)
        // Three seconds of the screen's own saves later, the recovered protocol and index are
        // still there.
        assertEquals(expected.protocol.name, prefs().getString("active_protocol", null))
        assertEquals(expected.fastIndex, prefs().getInt("fast_index", -1))
    }

    @Test
    fun theScreensLoopLeavesARecoveryThatIsRestartingT2Alone() {
        prefs().edit().putBoolean("is_fallback_enabled", false).commit()
        open()
        signIn(paid = true)
        binding.btnModePro.performClick()
        waitFor { upTunnels().isNotEmpty() }
        runClashCommands()
        binding.btnHardMode.performClick()
        waitFor { runClashCommands().isNotEmpty() }
        waitFor { Bridge.loadedConfig != null }
        runClashCommands()
        // The connect's own look for the service, 1.5 s in, passes before the route fails.
        pass(2000)
        // No new service commands after 2 s: the connect has finished starting T2.
        assertTrue(runClashCommands().isEmpty())
        val app = RuntimeEnvironment.getApplication()
        val generation = prefs().getLong("connection_generation", 0)
        // The expected slot after a T2 route failure, from the same policy with both slot counts.
        val expected = ConnectionFailoverPolicy.next(false, RecoveryProtocol.T2, prefs().getInt("fast_index", 0),
            prefs().getInt("hard_index", 0), RemoteKeyUpdateManager.availableT1SlotCount(app), RemoteKeyUpdateManager.availableT2SlotCount(app))!!
        // The recovery's stop of the backend waits for this monitor, so the service stops and a tick of
        // the screen's loop passes between the recovery's stop and its restart.
        synchronized(runBlocking { Application.getBackend() }) {
            app.sendBroadcast(Intent(ConnectionRecoveryReceiver.ACTION_ROUTE_FAILED).setPackage(app.packageName)
                .putExtra(ConnectionRecoveryReceiver.EXTRA_GENERATION, generation))
            idle()
            runClashCommands()
            // Within the block, the stop has reached the service, no config is loaded, and 1.5 s
            // of the screen's loop pass before the restart.
            assertNull(Bridge.loadedConfig)
            pass(1500)
        }
        // Android lists a started service at once, so each command is delivered as it is sent,
        // with the clock held.
        var started = emptyList<String>()
        // Commands are collected without moving the clock until a restart shows as a service start
        // or a tunnel.
        awaitTrue { started = started + runClashCommands(); started.isNotEmpty() || upTunnels().isNotEmpty() }
        if (expected.protocol == RecoveryProtocol.T2) {
            // For T2 the restart is config at hardIndex plus one.
            assertEquals(listOf("config${expected.hardIndex + 1}.yaml"), started)
            awaitTrue { Bridge.loadedConfig != null }
            runClashCommands()
        }
        // The report and the restart each raised the generation once.
        assertEquals(generation + 2, prefs().getLong("connection_generation", 0))
        pass(2000)
        runClashCommands()
        // Two more seconds of the screen's loop have not undone the recovery: it still wants to
        // connect, the switch is on and the policy's protocol is active.
        assertTrue(prefs().getBoolean("user_wants_connect", false))
        assertTrue(binding.tunnelSwitch.isChecked)
        assertEquals(expected.protocol.name, prefs().getString("active_protocol", null))
    }
}

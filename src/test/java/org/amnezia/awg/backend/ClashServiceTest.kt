/*
 * Exercises ClashService and the code around it under Robolectric, with TunShadow handing out a
 * file in place of a tun device. The first test starts the service with a generation and a config
 * asset, and checks that Bridge.loadedConfig equals the sanitized asset text. It then writes bytes
 * into the tun file and waits for a stats broadcast that counts them. Finally it sends STOP with
 * an older and then a newer generation. The second test toggles a tunnel through ClashBackend, and
 * the third feeds stats broadcasts to XrayTransportProvider and checks the rate it derives.
 */
package org.amnezia.awg.backend

import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.github.kr328.clash.core.bridge.Bridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.awaitTrue
import org.amnezia.awg.orchestrator.TrafficStats
import org.amnezia.awg.orchestrator.XrayTransportProvider
import org.amnezia.awg.util.ClashConfigSanitizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunShadow::class])
class ClashServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every command carries connection_generation. The STOP cases below show the effect: with
     * START at 5, a STOP at 4 leaves the config loaded and broadcasts nothing, while a STOP at 6
     * unloads it and sends one STOPPED.
     */
    private fun command(action: String, generation: Long) = Intent(app, ClashService::class.java)
        .setAction(action).putExtra("connection_generation", generation)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun startRunsTheSanitizedConfigReportsTrafficIgnoresOlderCommandsAndStops() {
        // lastTun is static and survives between tests, so it is reset first; the wait below can
        // then only end on this service's tun.
        TunShadow.lastTun = null
        val start = command("START", 5).putExtra("config_index", 1).putExtra("config_asset", "config2.yaml")
        val service = Robolectric.buildService(ClashService::class.java, start).create().startCommand(0, 1)

        awaitTrue { TunShadow.lastTun != null }
        val packaged = app.assets.open("config2.yaml").bufferedReader().use { it.readText() }
        assertEquals(ClashConfigSanitizer.sanitize(packaged), Bridge.loadedConfig)
        assertFalse(Bridge.loadedConfig!!.contains("127.0.0.1"))

        // The core counts from the start of the process, earlier tests' traffic included.
        val before = Bridge.queryTrafficTotal().first
        TunShadow.writePacket(64)
        // The expected tx is the earlier total plus the write; for example, 1000 before the write
        // becomes 1064 after 64 bytes.
        awaitTrue { broadcasts("org.amnezia.awg.ACTION_GET_STATS").any { it.getLongExtra("tx", 0) == before + 64 } }

        service.withIntent(command("STOP", 4)).startCommand(0, 2)
        assertNotNull(Bridge.loadedConfig)
        assertEquals(0, broadcasts("STOPPED").size)

        service.withIntent(command("STOP", 6)).startCommand(0, 3)
        assertNull(Bridge.loadedConfig)
        assertEquals(1, broadcasts("STOPPED").size)
    }

    @Test
    fun theBackendsToggleStartsTheServiceThenStopsIt() {
        val tunnel = object : Tunnel {
            val states = ArrayList<Tunnel.State>()
            override val name = "config2"
            override fun onStateChange(newState: Tunnel.State) { states += newState }
        }
        val backend = ClashBackend(app)
        // Each TOGGLE flips the tunnel. The first call brings it UP and starts the service with
        // START, and the second brings it DOWN with STOP. Both changes also reach onStateChange in
        // that order.
        assertEquals(Tunnel.State.UP, backend.setState(tunnel, Tunnel.State.TOGGLE, null))
        assertEquals(Tunnel.State.DOWN, backend.setState(tunnel, Tunnel.State.TOGGLE, null))
        assertEquals(listOf(Tunnel.State.UP, Tunnel.State.DOWN), tunnel.states)
        assertEquals(listOf("START", "STOP"), List(2) { shadowOf(app).nextStartedService.action })
    }

    @Test
    fun theTransportsStatsAreTheServicesAnswersWithTheRateBetweenThem() = runBlocking {
        val samples = ArrayList<TrafficStats>()
        val collecting = launch(Dispatchers.Unconfined) { XrayTransportProvider(app).stats().collect { samples += it } }
        fun answer(rx: Long) = app.sendBroadcast(Intent("org.amnezia.awg.ACTION_GET_STATS").putExtra("rx", rx).putExtra("tx", 0L))
        answer(1000)
        awaitTrue { samples.isNotEmpty() }
        // The provider's own query, which carries no counters, goes out meanwhile.
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        answer(3000)
        awaitTrue { samples.size >= 2 }
        collecting.cancel()
        // The third field of the second sample is the difference between the two rx answers, 3000
        // - 1000 = 2000. tx is 0 in both answers, so its field stays 0.
        assertEquals(listOf(TrafficStats(1000, 0, 0, 0), TrafficStats(3000, 0, 2000, 0)), samples)
    }
}

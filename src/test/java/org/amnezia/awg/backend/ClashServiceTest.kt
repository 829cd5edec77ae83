package org.amnezia.awg.backend

import android.content.Intent
import com.github.kr328.clash.core.bridge.Bridge
import org.amnezia.awg.awaitTrue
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

    private fun command(action: String, generation: Long) = Intent(app, ClashService::class.java)
        .setAction(action).putExtra("connection_generation", generation)

    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun startRunsTheSanitizedConfigReportsTrafficIgnoresOlderCommandsAndStops() {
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
        awaitTrue { broadcasts("org.amnezia.awg.ACTION_GET_STATS").any { it.getLongExtra("tx", 0) == before + 64 } }

        service.withIntent(command("STOP", 4)).startCommand(0, 2)
        assertNotNull(Bridge.loadedConfig)
        assertEquals(0, broadcasts("STOPPED").size)

        service.withIntent(command("STOP", 6)).startCommand(0, 3)
        assertNull(Bridge.loadedConfig)
        assertEquals(1, broadcasts("STOPPED").size)
    }
}

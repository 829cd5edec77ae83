/*
 * Starts the app under Robolectric and checks the first start: three bundled tunnels imported, the
 * stored file in config format, and one unique work entry for each of the two workers. It then
 * runs onCreate again and checks that nothing is imported twice: the same three tunnels, three
 * .conf files, and an unchanged modification time on the stored file.
 */
package org.amnezia.awg

import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    /**
     * runBlocking is needed because getTunnels suspends until the manager has loaded.
     */
    private fun tunnelNames() = runBlocking { Application.getTunnelManager().getTunnels().map { it.name }.toSet() }

    @Test
    fun firstStartImportsTheBundledTunnelsOnceAndSchedulesTheWorkers() {
        val app = RuntimeEnvironment.getApplication() as Application
        awaitTrue { tunnelNames().size == 3 }
        assertEquals(setOf("client1", "client2", "russia_moscow"), tunnelNames())
        val stored = File(app.filesDir, "client1.conf")
        assertTrue(stored.readText().startsWith("[Interface]"))

        val workManager = WorkManager.getInstance(app)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("RemoteConfigWorker").get().size)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("SignalSyncWorker").get().size)

        // A second start finds the stored tunnels and imports nothing again.
        stored.setLastModified(1_000_000L)
        app.onCreate()
        awaitTrue { runBlocking { Application.getBackend() } != null && tunnelNames().size == 3 }
        // Gives a late import time to happen before the counts are taken.
        Thread.sleep(300)
        assertEquals(3, tunnelNames().size)
        assertEquals(3, app.filesDir.listFiles()!!.count { it.name.endsWith(".conf") })
        assertEquals(1_000_000L, stored.lastModified())
    }
}

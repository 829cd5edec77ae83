/*
 * Drives the main screen under Robolectric against ApiServer, which each test seeds with signals
 * through text commands and which is cleared after every test. Each test publishes signals, opens
 * the screen and signs in, then checks one path: the sync worker sending local acknowledgements
 * and storing the fetched list, the marquee and its dialog, a non-cancelable dialog that needs a
 * server acknowledgement before the next one shows, and the settings switch that cancels the
 * periodic sync. serverAcknowledged reads the server's view with the current session token, so it
 * works only after signIn.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.ApiServer
import org.amnezia.awg.R
import org.amnezia.awg.runWorker
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.worker.SignalSyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Signals from the stand-in: the worker's sync, the marquee, the blocking dialog and its acknowledgement. */
@RunWith(RobolectricTestRunner::class)
class SignalJobsTest : MainScreenHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A per-instance prefix taken from the clock, so this run's signal ids are unlikely to repeat
     * an earlier run's; the suffixes a, b and c tell the signals of one test apart.
     */
    private val id = "sig${System.nanoTime() % 1_000_000}"

    @After
    fun withdrawTheSignals() = ApiServer.command("signal clear")

    private fun publish(suffix: String, type: String, title: String) =
        ApiServer.command("""signal {"id": "$id$suffix", "type": "$type", "title": "$title", "message": "$title text", "active": true}""")

    /**
     * Asks the server, not SignalStore, which ids it counts as acknowledged; the bearer token
     * exists only after signIn.
     */
    private fun serverAcknowledged() = runBlocking {
        XTeleportClient.api.getSignals("Bearer ${XTeleportSession.manager.currentToken()}")
    }.alerts.filter { it.acknowledged }.map { it.id }

    /**
     * True while the one-off sync, queued as unique work under this name, is waiting to run.
     */
    private fun immediateSyncQueued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SignalSyncWorkerImmediate").get()
        .any { it.state == WorkInfo.State.ENQUEUED }

    private fun runSync() = runWorker(app, ::SignalSyncWorker)

    @Test
    fun theWorkerSendsPendingAcknowledgementsThenReplacesTheStoredSignals() {
        publish("a", "info", "Heads up")
        publish("b", "info", "Second")
        open()
        signIn()
        // Signing in queued an immediate sync.
        assertTrue(immediateSyncQueued())
        // Until the worker syncs it, only the local store knows of this acknowledgement.
        SignalStore.acknowledgeLocally(app, "${id}a")
        assertEquals(ListenableWorker.Result.success(), runSync())
        assertEquals(listOf("${id}a"), serverAcknowledged())
        assertTrue(SignalStore.pendingAcknowledgements(app).isEmpty())
        // The local store holds the fetched list again, with a acknowledged and b not.
        assertEquals(listOf(true, false), SignalStore.active(app).map { it.acknowledged })

        // With threat alerts off, or for a guest, the sync fetches nothing.
        publish("c", "info", "Third")
        // Signal c is published before both runs, so its absence at the end shows that neither run
        // fetched.
        prefs().edit().putBoolean("threat_alerts_enabled", false).commit()
        assertEquals(ListenableWorker.Result.success(), runSync())
        // Alerts go back on before logging out, so the next run tests the guest case alone.
        prefs().edit().putBoolean("threat_alerts_enabled", true).commit()
        runBlocking { XTeleportSession.manager.logout() }
        assertEquals(ListenableWorker.Result.success(), runSync())
        // Still only a and b: c never arrived.
        assertEquals(2, SignalStore.active(app).size)
    }

    @Test
    fun theMarqueeShowsActiveSignalsAndATapListsThemAll() {
        publish("a", "info", "Heads up")
        open()
        signIn()
        // The marquee fills in asynchronously after sign-in, so the test polls for it instead of
        // asserting at once.
        waitFor { binding.tvMarqueeStatus.visibility == View.VISIBLE && binding.tvMarqueeStatus.text.contains("Heads up") }
        binding.tvMarqueeStatus.performClick()
        idle()
        // The dialog shows each active signal as its title, a line break, then its message.
        assertEquals("Heads up\nHeads up text", message(latestDialog()))
    }

    @Test
    fun anEmergencySignalBlocksUntilAcknowledgedThenTheNextFollows() {
        publish("a", "emergency_banner", "Blocking one")
        publish("b", "government_blocking", "Blocking two")
        open()
        signIn()
        // Sign-in brings up the blocking dialog by itself, with the first of the two signals.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        idle()
        var dialog = latestDialog()
        // Not cancelable, so a back press or an outside tap can't dismiss it.
        assertFalse(ShadowDialog.getLatestDialog().let { org.robolectric.Shadows.shadowOf(it).isCancelable })
        assertEquals("Blocking one text", dialog.window!!.decorView.texts().first { it.endsWith("text") })

        // Makes the server fail the acknowledge call, to check that the dialog stays up when the
        // acknowledgement fails.
        ApiServer.command("outage POST signals/{id}/acknowledge")
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.auth_error_network) }
            assertTrue(dialog.isShowing)
        } finally {
            // Runs even if an assertion above fails, so the outage doesn't outlast this step.
            ApiServer.command("restore POST signals/{id}/acknowledge")
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Identity comparison: the second signal needs a new dialog instance, not the first one
        // shown again.
        waitFor { latestDialog() !== dialog && latestDialog().isShowing }
        // Only a is acknowledged on the server; b waits on its own dialog.
        assertEquals(listOf("${id}a"), serverAcknowledged())
        assertTrue(SignalStore.active(app).first { it.id == "${id}a" }.acknowledged)
        dialog = latestDialog()
        assertEquals("Blocking two text", dialog.window!!.decorView.texts().first { it.endsWith("text") })
    }

    @Test
    fun turningThreatAlertsOffInSettingsStopsTheAutomaticSync() {
        open()
        signIn()
        // Puts the periodic sync in place so the switch has something to cancel.
        SignalSyncWorker.enqueuePeriodic(app)
        binding.btnAppSettings.performClick()
        idle()
        latestDialog().findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_threat_alerts)!!.isChecked = false
        idle()
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SignalSyncWorker").get()
        // isNotEmpty guards against a vacuous pass, since all on an empty list is true.
        assertTrue(periodic.isNotEmpty() && periodic.all { it.state == WorkInfo.State.CANCELLED })
    }
}

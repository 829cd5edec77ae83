/*
 * Runs one sync pass and schedules it. doWork checks the alerts preference and the session token,
 * sends each pending acknowledgement, then replaces the stored signals with the server's list. The
 * companion enqueues a periodic pass every 15 minutes and a one-time pass under separate unique
 * names, both needing a connected network, and cancels both. isEnabled gates both scheduling and
 * running.
 */
package org.amnezia.awg.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.SignalStore

/**
 * Sends the acknowledgements still pending and replaces the stored signals with the server's
 * list, for a signed-in user with threat alerts on.
 */
class SignalSyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // A disabled switch or a missing token ends as success, not failure, so WorkManager
        // schedules no retry; periodic work simply runs again next interval.
        if (!isEnabled(applicationContext)) return Result.success()
        val token = XTeleportSession.manager.currentToken() ?: return Result.success()
        val auth = "Bearer $token"
        return try {
            // Each id is marked synced right after its own acknowledgement, so an IOException
            // midway leaves only the unsent ones pending for the retry.
            SignalStore.pendingAcknowledgements(applicationContext).forEach { id ->
                XTeleportClient.api.acknowledgeSignal(auth, id)
                SignalStore.markAcknowledgementSynced(applicationContext, id)
            }
            // The replace happens only after every pending acknowledgement went through.
            SignalStore.replace(applicationContext, XTeleportClient.api.getSignals(auth).alerts)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "SignalSyncWorker"
        private const val IMMEDIATE_WORK_NAME = "SignalSyncWorkerImmediate"

        private fun isEnabled(context: Context) =
            context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                .getBoolean("threat_alerts_enabled", true)

        private fun networkConstraints() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueuePeriodic(context: Context) {
            if (!isEnabled(context)) return
            // Exponential backoff from 30 seconds: retries wait about 30, 60, then 120 seconds,
            // and so on.
            val request = PeriodicWorkRequest.Builder(SignalSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun enqueueImmediate(context: Context) {
            if (!isEnabled(context)) return
            val request = OneTimeWorkRequest.Builder(SignalSyncWorker::class.java)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Cancels both kinds of work but leaves the preference as it is, so a later enqueue call
         * schedules again.
         */
        fun cancelAutomatic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
    }
}

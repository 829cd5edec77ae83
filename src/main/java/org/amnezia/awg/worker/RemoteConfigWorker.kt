/*
 * Runs a background check through RemoteConfigSync and schedules it with WorkManager, but only
 * while automatic updates are enabled. The companion schedules an hourly periodic job and a
 * one-off immediate job, both needing a connected network. Each uses its own unique work name, so
 * there is at most one live job of each kind. doWork returns retry when the check is Unavailable
 * or Failed, so WorkManager applies the exponential backoff; any other outcome returns success.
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
import java.util.concurrent.TimeUnit

class RemoteConfigWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // Disabled updates count as success, so the job ends without retries and stays scheduled.
        if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(applicationContext))
            return Result.success()

        val checkResult = RemoteConfigSync.check(applicationContext)
        return if (checkResult is RemoteConfigCheckResult.Unavailable || checkResult is RemoteConfigCheckResult.Failed)
            Result.retry()
        else
            Result.success()
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "RemoteConfigWorker"
        private const val IMMEDIATE_WORK_NAME = "RemoteConfigWorkerImmediate"

        private fun networkConstraints() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueue(context: Context) {
            if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)) return
            // Retries back off exponentially from 30 s, then 60 s, then 120 s, and so on.
            val request = PeriodicWorkRequest.Builder(RemoteConfigWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // UPDATE keeps an already scheduled periodic job and only updates its spec, so
            // repeated calls do not stack jobs.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun enqueueImmediate(context: Context) {
            if (!RemoteKeyUpdateManager.isAutomaticUpdateEnabled(context)) return
            val request = OneTimeWorkRequest.Builder(RemoteConfigWorker::class.java)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any pending immediate run before queuing this one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Skips the enabled check, so both jobs can still be cancelled after the setting is turned
         * off.
         */
        fun cancelAutomatic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        }
    }
}

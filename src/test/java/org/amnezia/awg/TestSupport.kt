package org.amnezia.awg

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Polls [condition], running the main looper between tries, until it holds or time runs out. */
fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs a worker as WorkManager would once its constraints hold (the host runs no jobs). */
fun runWorker(context: android.content.Context, create: (android.content.Context, androidx.work.WorkerParameters) -> androidx.work.CoroutineWorker): androidx.work.ListenableWorker.Result {
    val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
    val params = androidx.work.WorkerParameters(
        java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(), androidx.work.WorkerParameters.RuntimeExtras(), 0, 0,
        executor, kotlinx.coroutines.Dispatchers.Default, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(executor),
        object : androidx.work.WorkerFactory() {
            override fun createWorker(appContext: android.content.Context, name: String, params: androidx.work.WorkerParameters) = null
        },
        androidx.work.ProgressUpdater { _, _, _ -> error("the worker reports no progress") },
        androidx.work.ForegroundUpdater { _, _, _ -> error("the worker runs in the background") },
    )
    return kotlinx.coroutines.runBlocking { create(context, params).doWork() }
}

/** Runs [block] and returns what it let escape to this thread's handler, where the app would crash. */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val previous = thread.uncaughtExceptionHandler
    val crashes = ArrayList<Throwable>()
    thread.setUncaughtExceptionHandler { _, e -> crashes += e }
    try { block() } finally { thread.uncaughtExceptionHandler = previous }
    return crashes
}

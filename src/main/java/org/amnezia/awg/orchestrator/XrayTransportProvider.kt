/*
 * Drives ClashService through START and STOP intents, turns the service's cumulative traffic
 * counters into speed samples, and rates link health from the native bridge's traffic figure.
 * connect records the node before starting the service, and health reads that node, so health
 * reports DEAD until a connect succeeds and again after disconnect or reset. stats registers a
 * broadcast receiver and starts a polling job, keeping both in fields; disconnect, reset and the
 * flow's own close all tear them down through cleanupStatsReceiver.
 */
package org.amnezia.awg.orchestrator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.github.kr328.clash.core.bridge.Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.util.XrayConfigIndex

/**
 * Xray/Clash transport provider implementation
 * Wraps ClashService for VPN connectivity
 */
class XrayTransportProvider(private val context: Context) : TransportProvider {
    private val TAG = "XrayTransport"

    /**
     * Set before the service is started and cleared on a failed start, disconnect or reset; health
     * emits DEAD whenever it is null.
     */
    private var currentNode: Node? = null
    private var statsJob: Job? = null
    private var statsReceiver: BroadcastReceiver? = null

    override suspend fun connect(node: Node): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            currentNode = node
            val intent = Intent(context, ClashService::class.java).apply {
                action = "START"
                putExtra("config_index", getConfigIndex(node))
                // The asset name is one above the index, so index 1 asks for config2.yaml and the
                // fallback index 0 for config1.yaml.
                putExtra("config_asset", "config${getConfigIndex(node) + 1}.yaml")
            }
            
            // From API 26 a service started this way must call startForeground soon after, or the
            // system stops it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            
            Log.i(TAG, "Started Xray/Clash with node: ${node.name} (index: ${getConfigIndex(node)})")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Xray/Clash for ${node.name}", e)
            // Clearing the node after a failed start keeps health from rating a connection that
            // never began.
            currentNode = null
            Result.failure(e)
        }
    }

    override suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val intent = Intent(context, ClashService::class.java).apply {
                action = "STOP"
            }
            
            // STOP is delivered as a start command too, so on API 26+ it goes through the
            // foreground path like START.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            
            currentNode = null
            cleanupStatsReceiver()
            Log.i(TAG, "Xray/Clash service stopped")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop Xray/Clash", e)
            Result.failure(e)
        }
    }

    override fun stats(): Flow<TrafficStats> = callbackFlow {
        // Measures the speeds from one sample to the next.
        val sampler = TrafficSampler()
        // Create BroadcastReceiver to listen for stats from ClashService
        statsReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // The poll below sends this same action with no extras, so it reaches this
                // receiver too; only the service's answer, which carries the counters, is a sample.
                if (intent?.action != "org.amnezia.awg.ACTION_GET_STATS" || !intent.hasExtra("rx")) return
                
                val rx = intent.getLongExtra("rx", 0)
                val tx = intent.getLongExtra("tx", 0)

                val stats = sampler.sample(rx, tx)

                // trySend does not suspend inside onReceive; if the flow's buffer is full or
                // closed, the sample is dropped.
                trySend(stats)
            }
        }

        // Register receiver
        val filter = IntentFilter("org.amnezia.awg.ACTION_GET_STATS")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the receiver is registered as not exported, so only broadcasts from
            // inside the app reach it.
            context.registerReceiver(statsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(statsReceiver, filter)
        }

        // Poll stats every ~1 second
        statsJob = CoroutineScope(Dispatchers.IO).launch {
            // The job runs in its own scope rather than the flow's, so it stops only when
            // cleanupStatsReceiver cancels it, which awaitClose does once the collector goes away.
            while (isActive) {
                try {
                    val queryIntent = Intent("org.amnezia.awg.ACTION_GET_STATS")
                        .setPackage(context.packageName)
                    context.sendBroadcast(queryIntent)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to request stats", e)
                }
                // Each poll follows the previous one by 950 ms plus send time, so samples arrive
                // roughly once a second.
                delay(950)
            }
        }

        awaitClose { cleanupStatsReceiver() }
    }

    override fun health(): Flow<HealthState> = flow {
        while (true) {
            if (currentNode == null) {
                emit(HealthState.DEAD)
            } else {
                val state = try {
                    // Query native Xray bridge for traffic stats to assess health
                    val traffic = Bridge.nativeQueryTrafficNow()
                    // Traffic > 500000 = EXCELLENT, > 50000 = GOOD, > 0 = POOR, 0 = DEAD
                    when {
                        // Thresholds are strict: 600000 gives EXCELLENT, exactly 50000 gives POOR,
                        // and 0 or any negative value falls through to DEAD.
                        traffic > 500_000 -> HealthState.EXCELLENT
                        traffic > 50_000 -> HealthState.GOOD
                        traffic > 0 -> HealthState.POOR
                        else -> HealthState.DEAD
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Health check failed", e)
                    // A failing native query is reported as DEAD, and the loop keeps running.
                    HealthState.DEAD
                }
                emit(state)
            }
            // The interval between emissions is 4800 ms plus the time the native query takes.
            delay(4800) // ~5 second heartbeat
        }
    }.flowOn(Dispatchers.IO)

    override fun reset() {
        currentNode = null
        cleanupStatsReceiver()
    }

    private fun getConfigIndex(node: Node): Int {
        // T2 nodes carry the whole YAML as config, so the index comes from the name
        // ("config2.yaml" -> 1); a bare number as config is the fallback.
        return try {
            // Any exception from the resolver gives index 0, so the node falls back to
            // config1.yaml.
            XrayConfigIndex.resolve(node.name, node.config)
        } catch (e: Exception) {
            0
        }
    }

    private fun cleanupStatsReceiver() {
        statsJob?.cancel()
        statsJob = null
        // unregisterReceiver throws for a receiver that is not registered; swallowing that lets
        // cleanup run twice, as when awaitClose fires after disconnect, without failing.
        statsReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                // Already unregistered
            }
        }
        statsReceiver = null
    }

    companion object {
        fun create(context: Context): XrayTransportProvider {
            return XrayTransportProvider(context)
        }
    }
}

/*
 * Performs automatic failover after a route failure, holding the shared connection lock for the
 * whole sequence. It first checks that the user still wants a connection and that the failure
 * belongs to the current command generation. It then asks ConnectionFailoverPolicy for the next
 * protocol and slot indices and commits them to preferences. Next it stops both transports and
 * waits for their services to exit. Finally it starts the chosen transport under a fresh
 * generation and broadcasts that failover was applied.
 */
package org.amnezia.awg

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.setStateAsync
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.ConnectionFailoverPolicy
import org.amnezia.awg.util.ConnectionOperationLock
import org.amnezia.awg.util.RecoveryProtocol
import org.amnezia.awg.worker.RemoteKeyUpdateManager

internal object ConnectionRecoveryCoordinator {
    private const val TAG = "ConnectionRecovery"

    /**
     * A failedGeneration of zero or less skips the staleness check. For example, 7 against a
     * current 8 is dropped, while 0 against 8 proceeds.
     */
    suspend fun recover(context: Context, failedGeneration: Long) {
        ConnectionOperationLock.mutex.withLock {
            val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("user_wants_connect", false)) return@withLock

            val currentGeneration = ConnectionCommandStore.current(context)
            if (failedGeneration > 0L && failedGeneration != currentGeneration) {
                Log.i(
                    TAG,
                    "Ignoring stale route failure generation=$failedGeneration " +
                        "current=$currentGeneration"
                )
                return@withLock
            }

            val redAlert = prefs.getBoolean("is_red_mode_active", false)
            // Both "T2" and "XRAY" count as T2. Any other stored value, including the "T1" default
            // for a missing key, counts as T1.
            val currentProtocol = if (prefs.getString("active_protocol", "T1") in setOf("T2", "XRAY")) {
                RecoveryProtocol.T2
            } else {
                RecoveryProtocol.T1
            }
            // A null result is logged as a pinned Red Alert transport, and recovery ends before
            // any preference or service is touched.
            val next = ConnectionFailoverPolicy.next(
                redAlert = redAlert,
                currentProtocol = currentProtocol,
                fastIndex = prefs.getInt("fast_index", 0),
                hardIndex = prefs.getInt("hard_index", 0),
                fastCount = RemoteKeyUpdateManager.availableT1SlotCount(context),
                hardCount = RemoteKeyUpdateManager.availableT2SlotCount(context),
            ) ?: run {
                Log.i(TAG, "Ignoring route failure while Red Alert transport is pinned")
                return@withLock
            }
            // Outside Red Alert, the country whose group contains the new slot becomes the
            // selected country. If no group holds that slot, selected_country keeps its old value.
            val nextCountry = if (!redAlert) {
                val type = if (next.protocol == RecoveryProtocol.T1) NodeType.T1 else NodeType.T2
                val slot = if (next.protocol == RecoveryProtocol.T1) next.fastIndex else next.hardIndex
                RemoteKeyUpdateManager.countryGroups(context, type)
                    .firstOrNull { slot in it.slots }
                    ?.countryCode
            } else {
                null
            }

            prefs.edit()
                .putString("active_protocol", next.protocol.name)
                .putInt("fast_index", next.fastIndex)
                .putInt("hard_index", next.hardIndex)
                .apply {
                    if (!redAlert && !nextCountry.isNullOrBlank()) {
                        putString("selected_country", nextCountry)
                    }
                }
                .commit()

            // The generation is advanced before teardown and attached to the STOP command.
            // ClashService gets a STOP only when the failed protocol was T2.
            val pendingGeneration = ConnectionCommandStore.next(context, shouldRun = false)
            if (currentProtocol == RecoveryProtocol.T2) {
                sendClashCommand(context, "STOP", pendingGeneration)
            }
            withContext(Dispatchers.IO) {
                // stopAll runs on the IO dispatcher while the connection lock is still held, so no
                // other locked operation can interleave.
                Application.getBackend().stopAll()
            }
            // This returns after five seconds even if a service is still listed, and recovery
            // continues regardless.
            awaitVpnServicesStopped(context)

            // The flag is read again after the stop and wait. If it is now false, both transports
            // stay down with the new indices already saved.
            if (!prefs.getBoolean("user_wants_connect", false)) return@withLock

            // A second generation, with shouldRun true, tags the start. It differs from the one
            // sent with STOP.
            val connectGeneration = ConnectionCommandStore.next(context, shouldRun = true)
            when (next.protocol) {
                RecoveryProtocol.T1 -> startT1(context, redAlert)
                RecoveryProtocol.T2 -> startT2(
                    context,
                    redAlert,
                    next.hardIndex,
                    connectGeneration,
                )
            }
            Log.i(
                TAG,
                "Automatic failover ${currentProtocol.name} -> ${next.protocol.name}, " +
                    "redAlert=$redAlert fast=${next.fastIndex} hard=${next.hardIndex}"
            )
            // The broadcast is limited to this app's own package.
            context.sendBroadcast(
                Intent("org.amnezia.awg.ACTION_FAILOVER_APPLIED")
                    .setPackage(context.packageName)
            )
        }
    }

    /**
     * Red Alert uses the stored Moscow tunnel name. Otherwise the name is derived from the index
     * just committed, e.g. fast_index 2 gives "client3". If that tunnel is missing, russia_moscow
     * or client1 is tried, and if neither exists the method returns without starting anything.
     */
    private suspend fun startT1(context: Context, redAlert: Boolean) {
        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val tunnelName = if (redAlert) {
            prefs.getString("selected_russia_tunnel_name", "russia_moscow") ?: "russia_moscow"
        } else {
            "client${prefs.getInt("fast_index", 0) + 1}"
        }
        val manager = Application.getTunnelManager()
        val tunnels = manager.getTunnels()
        val tunnel = tunnels[tunnelName]
            ?: (if (redAlert) tunnels["russia_moscow"] else tunnels["client1"])
            ?: return
        tunnel.setStateAsync(Tunnel.State.UP)
    }

    private fun startT2(context: Context, redAlert: Boolean, hardIndex: Int, generation: Long) {
        // The asset is one-based, e.g. hardIndex 0 gives "config1.yaml". Under Red Alert the
        // Moscow asset is used but hardIndex is still sent as config_index.
        val assetName = if (redAlert) {
            "russia/moscow.yaml"
        } else {
            "config${hardIndex + 1}.yaml"
        }
        val intent = Intent(context, ClashService::class.java).apply {
            action = "START"
            putExtra("config_index", hardIndex)
            putExtra("config_asset", assetName)
            putExtra("connection_generation", generation)
        }
        // On Android O and later, a background start needs startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun sendClashCommand(context: Context, action: String, generation: Long) {
        val intent = Intent(context, ClashService::class.java).apply {
            this.action = action
            putExtra("connection_generation", generation)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    // Polls until both VPN services are gone, giving up after five seconds.
    private suspend fun awaitVpnServicesStopped(context: Context) {
        withTimeoutOrNull(5_000) {
            while (
                isServiceRunning(context, ClashService::class.java) ||
                isServiceRunning(context, GoBackend.VpnService::class.java)
            ) {
                delay(100)
            }
        }
    }

    @Suppress("DEPRECATION")
    internal fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any exception from the deprecated query yields false, so a failed lookup counts as the
        // service being stopped and ends the wait early.
        return runCatching {
            manager.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == serviceClass.name
            }
        }.getOrDefault(false)
    }
}

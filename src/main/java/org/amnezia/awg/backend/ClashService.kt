/*
 * Runs a Clash config in the core as a VpnService. onStartCommand passes START and STOP through a
 * ConnectionCommandGate by generation. start launches one run job that loads and sanitises the
 * config, establishes the tun interface, hands it to the core and then loops in maintain until it
 * is cancelled. stop and onRevoke tear down the job, the network monitor and the core state. When
 * the maintenance policy asks for a route restore, the service only broadcasts it with its
 * generation.
 */
package org.amnezia.awg.backend

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.github.kr328.clash.core.bridge.Bridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.amnezia.awg.ConnectionRecoveryReceiver
import org.amnezia.awg.config.InetNetwork
import org.amnezia.awg.util.ClashConfigSanitizer
import org.amnezia.awg.util.ConnectionCommandGate
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.XrayConfigSourcePolicy

/**
 * The T2 VPN service: runs the chosen Clash config in the core over its own tun interface.
 * START and STOP carry a connection_generation; a command older than the newest one is ignored.
 */
class ClashService : android.net.VpnService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; IO suits the blocking
     * core and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = ConnectionCommandGate()
    /**
     * At most one run job exists, because start cancels the previous one before launching.
     */
    private var runJob: Job? = null
    private var networkMonitor: LegacyVpnNetworkMonitor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command arrives through startForegroundService, STOP included.
        startForeground(NOTIFICATION_ID, notification())
        // A missing or negative extra falls back to the stored current generation.
        val generation = intent?.getLongExtra(EXTRA_GENERATION, -1L)?.takeIf { it >= 0 }
            ?: ConnectionCommandStore.current(this)
        when (intent?.action) {
            ACTION_START -> if (gate.acceptStart(generation)) {
                val index = intent.getIntExtra(EXTRA_CONFIG_INDEX, 0)
                // With no asset name, index 0 selects config1.yaml and index 2 selects
                // config3.yaml.
                start(intent.getStringExtra(EXTRA_CONFIG_ASSET) ?: "config${index + 1}.yaml", generation)
            } else {
                Log.i(TAG, "Ignoring stale START generation=$generation")
            }
            ACTION_STOP -> if (gate.acceptStop(generation)) stop() else Log.i(TAG, "Ignoring stale STOP generation=$generation")
        }
        // When the gate says not to run and no job is active, the foreground state taken above is
        // released again.
        if (!gate.shouldRun() && runJob == null) stopService()
        // NOT_STICKY: after a kill, the system does not recreate the service with a null intent.
        return START_NOT_STICKY
    }

    private fun start(configName: String, generation: Long) {
        runJob?.cancel()
        runJob = scope.launch {
            try {
                val config = loadConfig(configName)
                Bridge.load(config)
                File(filesDir, "clash_config").apply { mkdirs() }.resolve("config.yaml").writeText(config)
                val builder = Builder().setSession("xTeleport")
                    .addAddress(InetNetwork.parseAddress(TUN_ADDRESS), 30)
                    .addDnsServer(InetNetwork.parseAddress(TUN_DNS))
                    .addRoute(InetNetwork.parseAddress("0.0.0.0"), 0)
                    .setMtu(TUN_MTU)
                LegacyVpnNetworkMonitor.configureBuilder(this@ClashService, builder)
                // establish returns null when VPN consent is missing, and that becomes a start
                // failure below.
                val tun = builder.establish() ?: throw IllegalStateException("VPN interface not established")
                Bridge.startTun(tun)
                networkMonitor = LegacyVpnNetworkMonitor(this@ClashService).also { it.start() }
                Log.i(TAG, "Running $configName generation=$generation")
                // maintain returns only when cancelled, so this try block ends by cancellation or
                // by an error.
                maintain(config, generation)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a stop or a restart is not logged and handled
                // as a failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(TAG, "Failed to start $configName", e)
                // Teardown happens only if the gate accepts a stop for this run's generation; stop
                // is posted to Main, where onStartCommand also changes runJob.
                if (gate.acceptStop(generation)) scope.launch(Dispatchers.Main) { stop() }
            }
        }
    }

    /** The remote key for this name wins over the packaged asset, except for Red Alert's. */
    private fun loadConfig(configName: String): String {
        // The remote file is read only if it exists as a regular file; a missing asset reads as
        // null instead of throwing.
        val remote = File(filesDir, "remote_keys/$configName").takeIf { it.isFile }?.readText()
        val packaged = runCatching { assets.open(configName).bufferedReader().use { it.readText() } }.getOrNull()
        // The first entry in the policy's ordering is used; an empty ordering fails the start.
        val source = XrayConfigSourcePolicy.select(configName, remote, packaged).firstOrNull()
            ?: throw IllegalStateException("No config for $configName")
        Log.i(TAG, "Config from ${source.source}")
        // The chosen text is sanitised before it reaches the core or the disk.
        return ClashConfigSanitizer.sanitize(source.content)
    }

    /** Broadcasts the traffic each second and reports a lost route for this generation. */
    private suspend fun CoroutineScope.maintain(config: String, generation: Long) {
        // The policy's timing starts when the route comes up.
        val policy = ConnectionMaintenancePolicy(System.currentTimeMillis())
        var nextProbe = System.currentTimeMillis() + PROBE_INTERVAL_MS
        while (isActive) {
            // Cumulative tx and rx totals are broadcast once per pass.
            val (tx, rx) = Bridge.queryTrafficTotal()
            sendBroadcast(Intent(ACTION_STATS).setPackage(packageName).putExtra("rx", rx).putExtra("tx", tx))
            val now = System.currentTimeMillis()
            // A periodic refresh reloads the same text into the core and restarts the policy's
            // clock.
            if (policy.onTick(now) == ConnectionMaintenancePolicy.Action.PERIODIC_REFRESH) {
                Bridge.load(config)
                policy.onReconnected(now)
            }
            // Probes run at most every 30 s, so with 1 s ticks that is roughly every 30th pass.
            if (now >= nextProbe) {
                nextProbe = now + PROBE_INTERVAL_MS
                // Without an underlying network the probe is skipped, so offline time is never fed
                // to the policy.
                if (ConnectionHealthProbe.hasUnderlyingNetwork(this@ClashService) &&
                    policy.onProbe(ConnectionHealthProbe.canReachInternet(), now) ==
                    ConnectionMaintenancePolicy.Action.RESTORE_ROUTE
                ) {
                    sendBroadcast(
                        Intent(ConnectionRecoveryReceiver.ACTION_ROUTE_FAILED).setPackage(packageName)
                            .putExtra(ConnectionRecoveryReceiver.EXTRA_GENERATION, generation)
                    )
                }
            }
            // delay is where cancellation lands, so cancelling runJob ends the loop here or at the
            // isActive check.
            delay(1000)
        }
    }

    private fun stop() {
        // The job stops before Bridge.reset clears the core. After that STOPPED is broadcast and
        // the service leaves the foreground.
        runJob?.cancel()
        runJob = null
        networkMonitor?.stop()
        networkMonitor = null
        Bridge.reset()
        sendBroadcast(Intent(ACTION_STOPPED).setPackage(packageName))
        stopService()
    }

    private fun stopService() {
        // Below API 24 only the boolean overload exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else stopForeground(true)
        stopSelf()
    }

    override fun onRevoke() {
        // A revocation is recorded in the gate as a stop of the current stored generation before
        // teardown.
        gate.acceptStop(ConnectionCommandStore.current(this))
        stop()
    }

    override fun onDestroy() {
        // Cancelling the scope ends any run job, and the core is reset even if stop has already
        // done so.
        scope.cancel()
        networkMonitor?.stop()
        Bridge.reset()
        super.onDestroy()
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is a no-op, so this can run for every
            // command.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("xTeleport")
            .setContentText("VPN is on")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "ClashService"
        const val ACTION_START = "START"
        const val ACTION_STOP = "STOP"
        const val ACTION_STATS = "org.amnezia.awg.ACTION_GET_STATS"
        const val ACTION_STOPPED = "STOPPED"
        const val EXTRA_CONFIG_INDEX = "config_index"
        const val EXTRA_CONFIG_ASSET = "config_asset"
        const val EXTRA_GENERATION = "connection_generation"
        private const val CHANNEL_ID = "xteleport_vpn"
        private const val NOTIFICATION_ID = 1001
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_DNS = "172.19.0.2"
        private const val TUN_MTU = 9000
        private const val PROBE_INTERVAL_MS = 30_000L
    }
}

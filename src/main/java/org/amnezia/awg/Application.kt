/*
 * Sets up the app process: in the main process it builds the shared services, picks the night mode
 * and the locale, and then, on an IO coroutine, creates the backend and seeds tunnels from bundled
 * assets. On the same scope, a loop running about once per second counts the seconds the VPN is
 * connected each day against a limit. It stops any active VPN when that limit is reached or when
 * the saved connect flag is off. Other classes reach the single instance through the companion,
 * which holds it by a weak reference set in init, and getBackend suspends until the backend
 * exists.
 */
package org.amnezia.awg

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.work.Configuration
import com.google.android.material.color.DynamicColors
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.LegacyVpnNetworkMonitor
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.util.Android9InstallMigration
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NetworkState
import org.amnezia.awg.util.NetworkType
import org.amnezia.awg.util.RootShell
import org.amnezia.awg.util.ToolsInstaller
import org.amnezia.awg.util.UserKnobs
import org.amnezia.awg.util.XTeleportTariffCache
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.SignalSyncWorker

class Application : android.app.Application(), Configuration.Provider {
    /**
     * Completed once, by the IO coroutine in onCreate. getBackend and the monitor's stop calls
     * suspend on it, so callers that arrive before setup ends wait instead of seeing a null
     * backend.
     */
    private val futureBackend = CompletableDeferred<Backend>()
    private var backend: Backend? = null
    private lateinit var tunnelManager: TunnelManager
    private lateinit var networkState: NetworkState
    lateinit var rootShell: RootShell
        private set
    lateinit var toolsInstaller: ToolsInstaller
        private set
    lateinit var preferencesDataStore: DataStore<Preferences>
        private set

    /**
     * Each child coroutine catches its own errors. Under a plain Job, one child's uncaught
     * exception would cancel the whole scope and the other loops with it.
     */
    val coroutineScope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate)

    init {
        // Set in the constructor so that get() already works before onCreate runs.
        weakSelf = WeakReference(this)
    }

    protected override fun attachBaseContext(base: Context) {
        // The base context is wrapped before anything else, so the very first resource lookups
        // resolve in the saved or chosen language.
        super.attachBaseContext(localizedContext(base))
    }

    override fun onCreate() {
        Log.i(TAG, USER_AGENT)
        super.onCreate()

        // Инициализируем XTeleportSession
        XTeleportSession.initialize(this)

        // Only the main process does the setup below, and a process whose name cannot be read
        // counts as main. Other processes return right after the session init, leaving every
        // lateinit field unset.
        if (isMainProcess) {
            coroutineScope.launch(Dispatchers.IO) {
                runCatching {
                    // The tariff preload runs in the background. A failure is only logged and
                    // startup continues.
                    XTeleportTariffCache.refresh(null)
                }.onFailure { error ->
                    Log.w(TAG, "Initial tariff preload failed", error)
                }
            }
        } else {
            Log.i(TAG, "Skipping Amnezia initialization for process: ${getProcessName(applicationContext)}")
            return
        }

        DynamicColors.applyToActivitiesIfAvailable(this)

        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext, rootShell)

        preferencesDataStore = PreferenceDataStoreFactory.create(
            produceFile = { applicationContext.preferencesDataStoreFile("settings") }
        )

        // On API 29 and above the mode follows the system. Below that, the saved darkTheme flag is
        // read with runBlocking on the main thread, so the mode is already set when the first
        // activity inflates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // На Android 10+ следуем системной теме
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            // Для старых версий используем сохранённую настройку тёмной темы
            runBlocking {
                AppCompatDelegate.setDefaultNightMode(if (UserKnobs.darkTheme.first()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // Before the tunnels load, so that stale Android 9 tunnel files are not loaded.
        if (LegacyVpnNetworkMonitor.isAndroid9CompatibilityBuild(applicationContext)) {
            // Must run before FileConfigStore and TunnelManager are built below.
            Android9InstallMigration.runIfNeeded(applicationContext)
        }

        val configStore = FileConfigStore(applicationContext)
        tunnelManager = TunnelManager(configStore)
        tunnelManager.onCreate()

        // The callback is registered here, but the listener is only bound later, after the backend
        // exists.
        networkState = NetworkState(applicationContext, this::onNetworkChange)

        // The order matters. futureBackend is completed first so waiters can proceed, then the
        // backend is attached to the tunnel manager, then network events start. Assets are
        // imported last, once the manager has its backend. Any failure is logged and ends these
        // steps.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                backend = GoBackend(applicationContext)
                futureBackend.complete(backend!!)
                tunnelManager.attachBackend(backend!!)
                networkState.bindNetworkListener()

                // Импортируем конфиги при запуске приложения
                ensureConfigsImported()
            } catch (t: Throwable) {
                Log.e(TAG, "Backend init failed", t)
            }
        }

        // Запускаем отслеживание таймера в приложении
        startGuestTimerMonitor()

        RemoteConfigWorker.enqueue(this)
        RemoteConfigWorker.enqueueImmediate(this)
        SignalSyncWorker.enqueuePeriodic(this)
        SignalSyncWorker.enqueueImmediate(this)

    }

    /**
     * Seeds tunnels from two asset sets. Root files named client*.conf keep their base name; files
     * under russia/ get a "russia_" prefix, so russia/msk.conf becomes russia_msk. Names already
     * present in the list fetched at the start are skipped, so each asset is imported once across
     * launches. Content that does not start with [Interface] after trimming is ignored. Any
     * exception stops the rest of the import and is only logged.
     */
    private suspend fun ensureConfigsImported() {
        try {
            val existingTunnels = tunnelManager.getTunnels()

            // Копируем встроенные конфиги client*.conf из assets, если их ещё нет
            (assets.list("") ?: return).forEach { fileName ->
                if (fileName.startsWith("client") && fileName.endsWith(".conf")) {
                    val tunnelName = fileName.removeSuffix(".conf")

                    // Пропускаем, если уже существует
                    if (existingTunnels[tunnelName] != null) return@forEach

                    val stream = assets.open(fileName)
                    // use closes the reader and, with it, the asset stream, even when reading
                    // fails.
                    val content = stream.bufferedReader().use { it.readText() }

                    // Проверяем валидность конфига
                    if (content.trim().startsWith("[Interface]")) {
                        val config = Config.parse(content.byteInputStream())
                        tunnelManager.create(tunnelName, config)
                    }
                }
            }

            // Копируем российские конфиги из assets/russia/
            assets.list("russia")?.forEach { fileName ->
                if (fileName.endsWith(".conf")) {
                    val tunnelName = "russia_" + fileName.removeSuffix(".conf")

                    // Пропускаем, если уже существует
                    if (existingTunnels[tunnelName] != null) return@forEach

                    val stream = assets.open("russia/$fileName")
                    val content = stream.bufferedReader().use { it.readText() }

                    // Проверяем валидность конфига
                    if (content.trim().startsWith("[Interface]")) {
                        val config = Config.parse(content.byteInputStream())
                        tunnelManager.create(tunnelName, config)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import configs", e)
        }
    }

    /**
     * Matches by class name only. If the query throws, the list is treated as empty, so the
     * service counts as not running.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services = try {
            manager.getRunningServices(Integer.MAX_VALUE)
        } catch (e: Exception) {
            emptyList<ActivityManager.RunningServiceInfo>()
        }

        for (service in services) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Every pass reads the shared preferences afresh, so changes written elsewhere take effect
     * within about a second. Errors in one pass are logged and the loop continues.
     */
    private fun startGuestTimerMonitor() {
        val prefs = getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        
        coroutineScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    val tunnels = tunnelManager.getTunnels()
                    val isTunnelActive = tunnels.any { it.state == org.amnezia.awg.backend.Tunnel.State.UP }
                    val isServiceActive = isServiceRunning(org.amnezia.awg.backend.ClashService::class.java)
                    
                    // The VPN counts as active if any tunnel is UP or the service is running.
                    val isVpnActive = isTunnelActive || isServiceActive
                    val userWantsConnect = prefs.getBoolean("user_wants_connect", false)

                    if (isVpnActive && userWantsConnect) {
                        // Проверяем лимиты для всех unpaid пользователей
                        val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(java.util.Date())
                        val lastDate = prefs.getString("last_date", "") ?: ""
                        val isGuest = prefs.getBoolean("is_guest", true)
                        val hasUnlimitedXpn = prefs.getBoolean("hasUnlimitedXpn", false)

                        // Определяем лимит в зависимости от статуса подписки
                        val limitSeconds = DailyTimeLimit.secondsFor(hasUnlimitedXpn, isGuest)
                        // A value of -1 from secondsFor means no limit, so nothing is counted or
                        // stored.
                        if (limitSeconds != -1) {
                            var currentUsed = 0
                            // When last_date holds another day, the count restarts from zero, so
                            // the first tick of a new day stores 1.
                            if (lastDate == today) {
                                currentUsed = prefs.getInt("used_seconds", 0)
                            }

                            // One second is added per pass. Because each pass takes 1000 ms plus
                            // its work time, the count runs a little behind wall time. With a
                            // limit of 600, the 600th connected pass triggers the stop.
                            currentUsed++
                            prefs.edit()
                                .putInt("used_seconds", currentUsed)
                                .putString("last_date", today)
                                .apply()


                            // Clearing user_wants_connect first means that on the next pass, if
                            // the VPN is still up, the safety net below repeats the stop.
                            if (currentUsed >= limitSeconds) {
                                // Время истекло -> Убиваем
                                withContext(Dispatchers.Main) {
                                    prefs.edit().putBoolean("user_wants_connect", false).apply()

                                    // Отправляем STOP явно
                                    val serviceIntent = android.content.Intent(applicationContext, org.amnezia.awg.backend.ClashService::class.java)
                                    serviceIntent.action = "STOP"
                                    applicationContext.startService(serviceIntent)

                                    // stopAll is launched instead of awaited, so this main-thread
                                    // block does not wait for the backend.
                                    coroutineScope.launch { futureBackend.await().stopAll() }
                                    Toast.makeText(applicationContext, "Daily time limit reached.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    
                    // Safety Net: Если VPN активен, а намерений нет - стоп
                    if (isVpnActive && !userWantsConnect) {
                         // This check runs on every pass, so a VPN left up without the intent is
                         // stopped again each second for as long as it stays up.
                         withContext(Dispatchers.Main) {
                             val serviceIntent = android.content.Intent(applicationContext, org.amnezia.awg.backend.ClashService::class.java)
                             serviceIntent.action = "STOP"
                             applicationContext.startService(serviceIntent)
                        
                             coroutineScope.launch { futureBackend.await().stopAll() }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Monitor error", e)
                }
                // The delay sits after the catch, so a pass that fails still waits before retrying
                // instead of spinning.
                delay(1000)
            }
        }
    }

    /**
     * Android does not call this on production devices, so this teardown runs only in emulated
     * processes.
     */
    override fun onTerminate() {
        networkState.unbindNetworkListener()
        coroutineScope.cancel()
        super.onTerminate()
    }

    private fun onNetworkChange(oldType: NetworkType, newType: NetworkType) {
        Log.i(TAG, "Network: $oldType -> $newType")
        // Only going from no network to some network triggers an immediate sync. A switch between
        // two network types does not.
        if (oldType == NetworkType.NONE && newType != NetworkType.NONE) {
            SignalSyncWorker.enqueueImmediate(this)
        }
    }

    /**
     * WorkManager reads this when it initializes on demand, and logs at INFO and above.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    private val isMainProcess: Boolean
        get() {
            val processName = getProcessName(applicationContext)
            return processName == null || processName == applicationContext.packageName
        }

    private fun getProcessName(context: Context): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.app.Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pid = android.os.Process.myPid()
            // Before API 28, the name is found by looking up this process's pid among the running
            // processes. It is null if the pid is not listed.
            manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }
    }

    companion object {
        /**
         * User-agent string of the app.
         */
        val USER_AGENT = "AmneziaWG/Android"

        private const val TAG = "AmneziaWG/Application"
        /**
         * get() uses !!, so it throws once the reference is cleared. Calling it before any
         * instance is constructed fails on the unset lateinit.
         */
        private lateinit var weakSelf: WeakReference<Application>

        fun get(): Application = weakSelf.get()!!

        suspend fun getBackend(): Backend = get().futureBackend.await()

        /**
         * The JvmName gives this property's getter a different JVM name, so it does not clash with
         * getTunnelManager() below.
         */
        @get:JvmName("tunnelManagerProperty")
        val tunnelManager: TunnelManager
            get() = get().tunnelManager

        fun getTunnelManager(): TunnelManager = get().tunnelManager

        /**
         * The base context in the saved app_language; MainActivity applies it too, so that a
         * recreate shows a newly picked language.
         */
        fun localizedContext(base: Context): Context {
            // Загружаем сохранённый язык и применяем ДО создания ресурсов
            val savedLanguage = base.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
                .getString("app_language", null)
        
            // A saved language wins. Otherwise the device language is used if it is in the
            // supported set, and English if not, so a device set to "es" gets "en".
            val languageCode = savedLanguage ?: run {
                // Если язык не установлен, используем язык устройства или английский
                val supportedLanguages = setOf("en", "ru", "de", "fa", "fr", "tr", "zh")
                val deviceLang = Locale.getDefault().language
                if (deviceLang in supportedLanguages) deviceLang else "en"
            }
        
            // Создаём locale с учётом языка
            val country = when (languageCode) {
                "fa" -> "IR"
                "tr" -> "TR"
                "zh" -> "CN"
                else -> ""
            }
            // Three languages get a fixed country: "fa" gives fa_IR and "zh" gives zh_CN, while
            // "ru" stays a bare language locale.
            val locale = if (country.isNotEmpty()) {
                Locale(languageCode, country)
            } else {
                Locale(languageCode)
            }
        
            // Устанавливаем Locale по умолчанию (ДО createConfigurationContext)
            Locale.setDefault(locale)
        
            // The locale is set on the base configuration, and a new context is created from it.
            // Resources from the returned context use that locale.
            val config = base.resources.configuration
            config.setLocale(locale)
        
            return base.createConfigurationContext(config)
        }

    }
}

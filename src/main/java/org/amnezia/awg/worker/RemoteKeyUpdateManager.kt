/*
 * Keeps remotely delivered keys up to date. Discovered key URLs are first staged as a pending
 * update in the "remote_config" shared preferences. Applying that update downloads each URL and
 * sorts each payload as T1, parsed by Config into named tunnels, or T2, written as YAML under
 * filesDir/remote_keys. All installed nodes are then handed to ConnectionOrchestrator. Each key
 * gets a country code from filename or endpoint hints, a bundled GeoIP database or the host's
 * top-level domain, and the saved per-slot metadata feeds status and countryGroups.
 * applyPendingUpdate fails unless publishPendingUpdate has stored pending URLs first.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.maxmind.db.Reader
import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.amnezia.awg.Application
import org.amnezia.awg.config.Config
import org.amnezia.awg.orchestrator.ConnectionOrchestrator
import org.amnezia.awg.orchestrator.Node
import org.amnezia.awg.orchestrator.NodeType
import org.amnezia.awg.util.NotificationHelper

/**
 * Keeps no mutable state in memory, so every method reads and writes the shared preferences file
 * afresh and the state outlives the process.
 */
object RemoteKeyUpdateManager {
    /**
     * Keys of the preferences file named by PREFS_NAME; only the first three flags and the file
     * name are visible outside the object.
     */
    const val AUTO_UPDATE_ENABLED = "AUTO_UPDATE_ENABLED"
    const val KEY_UPDATE_PENDING = "KEY_UPDATE_PENDING"
    const val MANUAL_UPDATE_ACTIVE = "MANUAL_UPDATE_ACTIVE"
    const val PREFS_NAME = "remote_config"
    private const val DECLINED_KEY_SIGNATURE = "DECLINED_KEY_SIGNATURE"
    private const val INSTALLED_T1_COUNT = "INSTALLED_T1_COUNT"
    private const val INSTALLED_T2_COUNT = "INSTALLED_T2_COUNT"
    private const val INSTALLED_XRAY_ALIASES = "INSTALLED_XRAY_ALIASES"
    private const val PENDING_KEY_SIGNATURE = "PENDING_KEY_SIGNATURE"
    private const val PENDING_KEY_URLS = "PENDING_KEY_URLS"
    private const val SAVED_KEY_URLS = "SAVED_KEY_URLS"
    private const val LAST_CHECK_AT = "LAST_CHECK_AT"
    private const val LAST_CHECK_STATE = "LAST_CHECK_STATE"
    private const val LAST_CHECK_DETAIL = "LAST_CHECK_DETAIL"
    private const val LAST_UPDATE_AT = "LAST_UPDATE_AT"
    private const val LAST_INSTALLED_FILES = "LAST_INSTALLED_FILES"
    private const val LAST_INSTALLED_KEY_SLOTS = "LAST_INSTALLED_KEY_SLOTS"
    /**
     * Fallback code used when no country is found; countryGroups always sorts it last.
     */
    private const val UNKNOWN_COUNTRY = "ZZ"
    private val gson = Gson()
    /**
     * Gson needs these TypeTokens because the element types of List<String> and
     * List<RemoteKeySlot> are erased at runtime.
     */
    private val stringListType = object : TypeToken<List<String>>() {}.type
    private val keySlotListType = object : TypeToken<List<RemoteKeySlot>>() {}.type
    /**
     * A single client is shared by all downloads, allowing 6 seconds to connect and 12 seconds
     * between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Returns true only when a pending update was stored. A forced install with a non-empty list
     * skips RemoteKeyPolicy entirely; otherwise shouldPrompt decides from the saved, pending and
     * declined signatures. With ignoreDeclined, a null declined signature is passed, so a set the
     * user once declined can be offered again.
     */
    fun publishPendingUpdate(
        context: Context,
        discoveredUrls: List<String>,
        ignoreDeclined: Boolean = false,
        forceInstall: Boolean = false,
    ): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedUrls = readUrls(prefs.getString(SAVED_KEY_URLS, null))
        val pendingSignature = prefs.getString(PENDING_KEY_SIGNATURE, null)
        val declinedSignature =
            if (ignoreDeclined) {
                null
            } else {
                prefs.getString(DECLINED_KEY_SIGNATURE, null)
            }
        // forceInstall with an empty list still falls through to the policy check.
        val canAutoPrompt = forceInstall && discoveredUrls.isNotEmpty()
        if (
            !canAutoPrompt &&
            !RemoteKeyPolicy.shouldPrompt(
                discoveredUrls,
                savedUrls,
                pendingSignature,
                declinedSignature,
            )
        ) {
            return false
        }
        val signature = RemoteKeyPolicy.signature(discoveredUrls)
        // Storing the new set drops any declined signature, so a later decline records this set
        // instead.
        prefs.edit()
            .putString(PENDING_KEY_URLS, gson.toJson(discoveredUrls))
            .putString(PENDING_KEY_SIGNATURE, signature)
            .putBoolean(KEY_UPDATE_PENDING, true)
            .remove(DECLINED_KEY_SIGNATURE)
            .apply()
        // No notification is shown while the manual-update flag is set.
        if (!isManualUpdateActive(context)) {
            NotificationHelper.showSystemNotification(context, "KEY_UPDATE_AVAILABLE")
        }
        return true
    }

    /**
     * Reads true when the flag has never been written.
     */
    fun isAutomaticUpdateEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(AUTO_UPDATE_ENABLED, true)

    fun setAutomaticUpdateEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AUTO_UPDATE_ENABLED, enabled)
            .apply()
    }

    fun isManualUpdateActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MANUAL_UPDATE_ACTIVE, false)

    fun setManualUpdateActive(
        context: Context,
        active: Boolean,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(MANUAL_UPDATE_ACTIVE, active)
            .apply()
    }

    fun hasPendingUpdate(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_UPDATE_PENDING, false)

    fun pendingUpdateCount(context: Context): Int =
        readUrls(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PENDING_KEY_URLS, null)).size

    /**
     * Returns the stored T1 count but never less than 2: a stored 0 gives 2, and a stored 5 gives
     * 5. The floor matches the two fixed T1 countries in legacySlots.
     */
    fun availableT1SlotCount(context: Context): Int =
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(INSTALLED_T1_COUNT, 0)
            .coerceAtLeast(2)

    /**
     * Same as the T1 count but with a floor of 3, matching the three fixed T2 countries in
     * legacySlots.
     */
    fun availableT2SlotCount(context: Context): Int =
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(INSTALLED_T2_COUNT, 0)
            .coerceAtLeast(3)

    /**
     * Saves the pending signature as declined so shouldPrompt can skip the same set later, then
     * clears the pending state. If nothing was pending, an earlier declined signature is left in
     * place.
     */
    fun declinePendingUpdate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val pendingSignature = prefs.getString(PENDING_KEY_SIGNATURE, null)
        val editor = prefs.edit()
        if (pendingSignature != null) {
            editor.putString(DECLINED_KEY_SIGNATURE, pendingSignature)
        }
        editor
            .remove(PENDING_KEY_URLS)
            .remove(PENDING_KEY_SIGNATURE)
            .putBoolean(KEY_UPDATE_PENDING, false)
            .apply()
    }

    /**
     * Any exception, such as no pending URLs, an HTTP error, a parse error or a failed file write,
     * becomes a failed Result. The pending preferences are cleared only after installPayloads
     * returns. On success the value is the number of downloaded payloads.
     */
    suspend fun applyPendingUpdate(context: Context): Result<Int> =
        runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val pendingUrls = readUrls(prefs.getString(PENDING_KEY_URLS, null))
            require(pendingUrls.isNotEmpty()) { "No pending key update" }
            val payloads =
                withContext(Dispatchers.IO) {
                    // Downloads run one after another on the IO dispatcher, and a single failure
                    // aborts before anything is installed.
                    pendingUrls.mapIndexed { index, url -> downloadPayload(context, index, url) }
                }
            val installed = installPayloads(context, payloads)
            // The applied URLs become the saved set that later policy checks compare against, and
            // the stored counts and slots replace those of the previous install.
            prefs
                .edit()
                .putString(SAVED_KEY_URLS, gson.toJson(pendingUrls))
                .remove(PENDING_KEY_URLS)
                .remove(PENDING_KEY_SIGNATURE)
                .remove(DECLINED_KEY_SIGNATURE)
                .putBoolean(KEY_UPDATE_PENDING, false)
                .putInt("NODE_COUNT", payloads.size)
                .putLong(LAST_UPDATE_AT, System.currentTimeMillis())
                .putInt(INSTALLED_T1_COUNT, installed.t1Count)
                .putInt(INSTALLED_T2_COUNT, installed.t2Count)
                .putString(LAST_INSTALLED_FILES, gson.toJson(installed.files))
                .putString(LAST_INSTALLED_KEY_SLOTS, gson.toJson(installed.keySlots))
                .apply()
            NotificationHelper.showSystemNotification(context, "KEY_RENEWAL")
            payloads.size
        }

    /**
     * Builds slot metadata for an install that has none by downloading the saved URLs again and
     * reinstalling them. Returns false when metadata already exists or nothing is saved. Unlike
     * applyPendingUpdate, it leaves the saved URLs, pending state and LAST_UPDATE_AT untouched.
     */
    suspend fun migrateCountryMetadataIfNeeded(context: Context): Result<Boolean> =
        runCatching {
            if (installedKeySlots(context).isNotEmpty()) {
                return@runCatching false
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedUrls = readUrls(prefs.getString(SAVED_KEY_URLS, null))
            if (savedUrls.isEmpty()) {
                return@runCatching false
            }
            val payloads =
                withContext(Dispatchers.IO) {
                    savedUrls.mapIndexed { index, url -> downloadPayload(context, index, url) }
                }
            val installed = installPayloads(context, payloads)
            prefs
                .edit()
                .putInt(INSTALLED_T1_COUNT, installed.t1Count)
                .putInt(INSTALLED_T2_COUNT, installed.t2Count)
                .putString(LAST_INSTALLED_FILES, gson.toJson(installed.files))
                .putString(LAST_INSTALLED_KEY_SLOTS, gson.toJson(installed.keySlots))
                .apply()
            true
        }

    /**
     * Blocking network call; both callers run it inside Dispatchers.IO. It throws on a non-2xx
     * status or a blank body. The filename is the URL's last path segment, or
     * "remote-key-<index+1>" when that is missing, so index 0 gives remote-key-1.
     */
    internal fun downloadPayload(
        context: Context,
        index: Int,
        url: String,
    ): RemoteKeyPayload {
        val response =
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                require(response.isSuccessful) { "Key download failed: HTTP ${response.code}" }
                response.body?.string().orEmpty()
            }
        require(response.isNotBlank()) { "Downloaded key is empty" }
        val uriName = Uri.parse(url).lastPathSegment?.substringBefore('?')?.takeIf { it.isNotBlank() }
            ?: "remote-key-${index + 1}"
        val type = detectType(uriName, response)
        // The parsed config is discarded; parsing serves only as a check, and a parse exception
        // aborts the whole update.
        if (type == NodeType.T1) {
            Config.parse(response.byteInputStream())
        }
        val endpointHost = extractEndpointHost(response)
        val countryCode = detectCountryCode(context, uriName, endpointHost)
        return RemoteKeyPayload(
            url = url,
            filename = uriName,
            type = type,
            content = response,
            countryCode = countryCode,
            endpointHost = endpointHost,
        )
    }

    /**
     * A null detail removes any earlier detail rather than leaving a stale one behind.
     */
    fun recordCheck(
        context: Context,
        state: String,
        detail: String?,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(LAST_CHECK_AT, System.currentTimeMillis())
            .putString(LAST_CHECK_STATE, state)
            .apply {
                if (detail == null) {
                    remove(LAST_CHECK_DETAIL)
                } else {
                    putString(LAST_CHECK_DETAIL, detail)
                }
            }
            .apply()
    }

    /**
     * The installed counts here are the raw stored values, without the floors that the
     * available*SlotCount methods add.
     */
    fun status(context: Context): RemoteKeyUpdateStatus {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return RemoteKeyUpdateStatus(
            lastCheckAt = prefs.getLong(LAST_CHECK_AT, 0L),
            lastCheckState = prefs.getString(LAST_CHECK_STATE, null),
            lastCheckDetail = prefs.getString(LAST_CHECK_DETAIL, null),
            lastUpdateAt = prefs.getLong(LAST_UPDATE_AT, 0L),
            installedT1Count = prefs.getInt(INSTALLED_T1_COUNT, 0),
            installedT2Count = prefs.getInt(INSTALLED_T2_COUNT, 0),
            installedT1CountryCounts = installedCountryCounts(context, NodeType.T1),
            installedT2CountryCounts = installedCountryCounts(context, NodeType.T2),
            pendingCount = pendingUpdateCount(context),
        )
    }

    /**
     * Uses the stored slots for the type, or the legacy layout when there are none. It groups the
     * distinct, sorted slot indices by country and orders the groups alphabetically with ZZ last,
     * since false sorts before true. For example, T2 slots KZ:0, US:1, FR:2 give FR[2], KZ[0],
     * US[1].
     */
    fun countryGroups(
        context: Context,
        type: NodeType,
    ): List<RemoteKeyCountryGroup> {
        val installedFromFiles = installedKeySlots(context).filter { it.type == type.value }
        val slots = installedFromFiles.ifEmpty { legacySlots(context, type) }
        return slots
            .groupBy { it.countryCode }
            .map { (countryCode, countrySlots) ->
                RemoteKeyCountryGroup(
                    countryCode = countryCode,
                    slots = countrySlots.map { it.slot }.distinct().sorted(),
                )
            }
            .sortedWith(
                compareBy<RemoteKeyCountryGroup> { it.countryCode == UNKNOWN_COUNTRY }.thenBy { it.countryCode },
            )
    }

    /**
     * Counts slots per country. With no stored slots and a stored count of 0 it returns an empty
     * map. Otherwise it falls back to the legacy layout, whose size uses the floors: a stored T1
     * count of 1 still yields {FR=1, US=1}.
     */
    private fun installedCountryCounts(
        context: Context,
        type: NodeType,
    ): Map<String, Int> {
        val installedFromFiles = installedKeySlots(context).filter { it.type == type.value }
        if (installedFromFiles.isNotEmpty()) return installedFromFiles.groupingBy { it.countryCode }.eachCount()

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val fallbackCount =
            when (type) {
                NodeType.T1 -> prefs.getInt(INSTALLED_T1_COUNT, 0)
                NodeType.T2 -> prefs.getInt(INSTALLED_T2_COUNT, 0)
            }
        if (fallbackCount == 0) return emptyMap()
        return legacySlots(context, type).groupingBy { it.countryCode }.eachCount()
    }

    /**
     * Missing, blank or unparsable JSON gives an empty list, which makes callers fall back to
     * legacySlots.
     */
    private fun installedKeySlots(context: Context): List<RemoteKeySlot> {
        val json =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(LAST_INSTALLED_KEY_SLOTS, null)
                .orEmpty()
        if (json.isBlank()) return emptyList()
        return runCatching { gson.fromJson<List<RemoteKeySlot>>(json, keySlotListType).orEmpty() }
            .getOrDefault(emptyList())
    }

    // Fixed country layout for installs that have no stored slot metadata.
    private fun legacySlots(
        context: Context,
        type: NodeType,
    ): List<RemoteKeySlot> {
        // Slots beyond the fixed entries get ZZ, so a T1 count of 4 yields FR, US, ZZ, ZZ.
        val count =
            when (type) {
                NodeType.T1 -> availableT1SlotCount(context)
                NodeType.T2 -> availableT2SlotCount(context)
            }
        return (0 until count).map { index ->
            RemoteKeySlot(
                type = type.value,
                slot = index,
                countryCode =
                    when (type) {
                        NodeType.T1 ->
                            when (index) {
                                0 -> "FR"
                                1 -> "US"
                                else -> UNKNOWN_COUNTRY
                            }
                        NodeType.T2 ->
                            when (index) {
                                0 -> "KZ"
                                1 -> "US"
                                2 -> "FR"
                                else -> UNKNOWN_COUNTRY
                            }
                    },
                endpointHost = null,
            )
        }
    }

    /**
     * T1 payloads become tunnels named client1..N, reusing a tunnel that already has the name or
     * creating a new one. T2 payloads become files, and nodes of both types replace the
     * orchestrator's list. The slot indices follow the same filename order, so slot 0 matches
     * client1 and config1.yaml.
     */
    private suspend fun installPayloads(
        context: Context,
        payloads: List<RemoteKeyPayload>,
    ): InstallResult {
        // Sorting by filename keeps the slot numbering independent of the order of the URLs.
        val t1Payloads = payloads.filter { it.type == NodeType.T1 }.sortedBy { it.filename }
        val t2Payloads = payloads.filter { it.type == NodeType.T2 }.sortedBy { it.filename }
        val activeNodes = mutableListOf<Node>()
        if (t1Payloads.isNotEmpty()) {
            val manager = Application.getTunnelManager()
            val tunnelsByName = manager.getTunnels()
            t1Payloads.forEachIndexed { index, payload ->
                val name = "client${index + 1}"
                val config = Config.parse(payload.content.byteInputStream())
                tunnelsByName[name]
                    ?.setConfigAsync(config)
                    ?: manager.create(name, config)
                activeNodes += Node(payload.url, name, NodeType.T1, payload.content, payload.countryCode)
            }
            // The first T1 payload whose filename contains "moscow" is installed a second time as
            // the russia_moscow tunnel; this extra copy is not added to activeNodes.
            t1Payloads.firstOrNull { it.filename.contains("moscow", ignoreCase = true) }?.let { payload ->
                val config = Config.parse(payload.content.byteInputStream())
                tunnelsByName["russia_moscow"]
                    ?.setConfigAsync(config)
                    ?: manager.create("russia_moscow", config)
            }
        }
        if (t2Payloads.isNotEmpty()) {
            val targetDir = File(context.filesDir, "remote_keys").apply { mkdirs() }
            // Each payload is written as config<N>.yaml, the name every T2 START asks for.
            withContext(Dispatchers.IO) {
                // A fresh, empty alias set collects the names written now, so files from the
                // previous install that are not rewritten get deleted.
                writeInstalledPayloads(t2Payloads, context, mutableSetOf(), targetDir, activeNodes)
            }
        }
        // The nodes are listed with all T1 nodes first, then T2 nodes, each in filename order.
        ConnectionOrchestrator.getInstance(context).setNodes(activeNodes)
        return InstallResult(
            t1Count = t1Payloads.size,
            t2Count = t2Payloads.size,
            files = payloads.map { it.filename },
            keySlots =
                t1Payloads.mapIndexed { index, payload ->
                    RemoteKeySlot(
                        type = NodeType.T1.value,
                        slot = index,
                        countryCode = payload.countryCode,
                        endpointHost = payload.endpointHost,
                    )
                } +
                    t2Payloads.mapIndexed { index, payload ->
                        RemoteKeySlot(
                            type = NodeType.T2.value,
                            slot = index,
                            countryCode = payload.countryCode,
                            endpointHost = payload.endpointHost,
                        )
                    },
        )
    }

    /**
     * Tries three patterns in order and returns the first match or null. The first is an INI line
     * "Endpoint = host:port", which needs a port, so "Endpoint = vpn.example.com:51820" gives
     * vpn.example.com. The second is a YAML server: or address: key, with optional quotes. The
     * third is a JSON "server" or "address" string.
     */
    private fun extractEndpointHost(content: String): String? {
        val endpoint =
            Regex("(?im)^\\s*Endpoint\\s*=\\s*\\[?([^\\]\\s:]+)]?:\\d+").find(content)?.groupValues?.getOrNull(
                1,
            )?.trim()
        if (endpoint != null) return endpoint

        val xray = Regex("(?im)^\\s*(?:server|address)\\s*:\\s*['\"]?([^'\"\\s#]+)").find(content)?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.removeSurrounding("[")
            ?.removeSurrounding("]")
        if (xray != null) return xray

        val outbound = Regex("(?i)\"(?:server|address)\"\\s*:\\s*\"([^\"]+)\"").find(content)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        return outbound
    }

    /**
     * Checks, in order, a hint in the filename, a hint in the endpoint host, a GeoIP lookup of the
     * resolved host, and the host's top-level domain, falling back to ZZ. If the DNS lookup fails,
     * the GeoIP step is skipped and the top-level domain is tried directly.
     */
    private fun detectCountryCode(
        context: Context,
        filename: String,
        endpointHost: String?,
    ): String {
        val hintedFromName = countryHint(filename)
        if (hintedFromName != null) return hintedFromName

        val hintedFromEndpoint = countryHint(endpointHost.orEmpty())
        if (hintedFromEndpoint != null) return hintedFromEndpoint

        val host = endpointHost.orEmpty()
        if (host.isBlank()) return UNKNOWN_COUNTRY
        val address = runCatching { InetAddress.getByName(host) }.getOrElse {
            return countryFromTopLevelDomain(host) ?: UNKNOWN_COUNTRY
        }
        return lookupLocalCountry(context, address)
            ?: countryFromTopLevelDomain(host)
            ?: UNKNOWN_COUNTRY
    }

    /**
     * Copies the bundled asset to the cache only when the cached file is missing or empty. It
     * reads the record first as a list, taking its first ISO code, then as a single string. Any
     * error returns null.
     */
    private fun lookupLocalCountry(
        context: Context,
        address: InetAddress,
    ): String? {
        return runCatching {
            // The bundled GeoIP database is copied to the cache so the reader can open it as a file.
            val database = File(context.cacheDir, "xteleport-geoip.metadb")
            if (!database.isFile || database.length() == 0L) {
                context.assets.open("geoip.metadb").use { input ->
                    database.outputStream().use { output -> input.copyTo(output) }
                }
            }
            Reader(database).use { reader ->
                runCatching {
                    (reader.get(address, List::class.java) as? List<*>)
                        ?.asSequence()
                        ?.mapNotNull { it?.toString()?.uppercase(Locale.ROOT) }
                        ?.let(::selectIsoCountry)
                }.getOrNull()
                    ?: runCatching { reader.get(address, String::class.java) }
                        .getOrNull()
                        ?.uppercase(Locale.ROOT)
                        ?.takeIf(::isIsoCountryCodeValue)
            }
        }.getOrNull()
    }

    /**
     * Lowercases the value and turns underscores into hyphens, then looks for whole tokens bounded
     * by non-letters. Countries are checked in the order AZ, FR, US, KZ, RU, and the first match
     * wins. "paris_01.conf" gives FR and "us1" gives US, but "frankfurt" matches nothing because a
     * letter follows "fr".
     */
    private fun countryHint(value: String): String? {
        val normalized = value.lowercase(Locale.ROOT).replace("_", "-")
        return when {
            normalized.contains(Regex("(^|[^a-z])(azerbaijan|baku|az)([^a-z]|$)")) -> "AZ"
            normalized.contains(Regex("(^|[^a-z])(france|paris|fr)([^a-z]|$)")) -> "FR"
            normalized.contains(Regex("(^|[^a-z])(usa|united-states|america|new-york|us)([^a-z]|$)")) -> "US"
            normalized.contains(Regex("(^|[^a-z])(kazakhstan|almaty|astana|kz)([^a-z]|$)")) -> "KZ"
            normalized.contains(Regex("(^|[^a-z])(russia|moscow|ru)([^a-z]|$)")) -> "RU"
            else -> null
        }
    }

    private fun countryFromTopLevelDomain(host: String): String? {
        val tld = host.substringAfterLast('.', "").uppercase(Locale.ROOT)
        return tld.takeIf { it.length == 2 && it.all(Char::isLetter) }
    }

    /**
     * Writes config1.yaml..configN.yaml in the given order, plus russia_moscow.yaml when a
     * filename contains "moscow". It then deletes files named in the previous alias set that were
     * not written this time and saves the new set. With config1..3.yaml stored and two payloads
     * now, config3.yaml is deleted. This is called only when there is at least one T2 payload.
     */
    private fun writeInstalledPayloads(
        t2Payloads: List<RemoteKeyPayload>,
        context: Context,
        aliases: MutableSet<String>,
        remoteDir: File,
        installedNodes: MutableList<Node>
    ) {
        t2Payloads.forEachIndexed { index, payload ->
            val filename = "config${index + 1}.yaml"
            atomicWrite(File(remoteDir, filename), payload.content)
            aliases.add(filename)
            installedNodes.add(Node(payload.url, filename, NodeType.T2, payload.content, payload.countryCode))
        }
        t2Payloads.firstOrNull { it.filename.contains("moscow", ignoreCase = true) }?.let { moscow ->
            val moscowFilename = "russia_moscow.yaml"
            atomicWrite(File(remoteDir, moscowFilename), moscow.content)
            aliases.add(moscowFilename)
        }

        // These literal strings are the same as PREFS_NAME and INSTALLED_XRAY_ALIASES.
        val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        val previousAliases = prefs.getStringSet("INSTALLED_XRAY_ALIASES", emptySet()).orEmpty()
        previousAliases.filterNot(aliases::contains).forEach { stale ->
            val staleFile = File(remoteDir, stale)
            if (staleFile.isFile) {
                staleFile.delete()
            }
        }
        prefs.edit().putStringSet("INSTALLED_XRAY_ALIASES", aliases).apply()
    }

    /**
     * Writes to "<name>.tmp" in the same directory, removes the old target, then renames the temp
     * file into place. If the delete or the rename fails, the temp file is removed and an
     * IllegalStateException is thrown.
     */
    internal fun atomicWrite(
        target: File,
        content: String,
    ) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(content)
        if (target.exists() && !target.delete()) {
            temp.delete()
            error("Cannot replace ${target.name}")
        }
        if (!temp.renameTo(target)) {
            temp.delete()
            error("Cannot install ${target.name}")
        }
    }

    /**
     * The filename check ignores case, and the "[Interface]" check ignores leading whitespace;
     * everything that is not T1 is treated as T2.
     */
    private fun detectType(
        filename: String,
        content: String,
    ): NodeType {
        val lowerName = filename.lowercase(Locale.ROOT)
        val trimmed = content.trimStart()
        return if (lowerName.endsWith(".conf") || lowerName.endsWith(".ini") || trimmed.startsWith("[Interface]")) {
            NodeType.T1
        } else {
            NodeType.T2
        }
    }

    /**
     * Null, blank or malformed JSON, and a JSON null literal, all give an empty list.
     */
    private fun readUrls(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching { gson.fromJson<List<String>>(json, stringListType).orEmpty() }
            .getOrDefault(emptyList())
    }

    /**
     * One downloaded key. content is the full text; filename is the name derived from the URL,
     * which is used for sorting and for the "moscow" check.
     */
    internal data class RemoteKeyPayload(
        val url: String,
        val filename: String,
        val type: NodeType,
        val content: String,
        val countryCode: String,
        val endpointHost: String?,
    )

    /**
     * Counts, filenames and slots that callers write to preferences after an install.
     */
    private data class InstallResult(
        val t1Count: Int,
        val t2Count: Int,
        val files: List<String>,
        val keySlots: List<RemoteKeySlot>,
    )
}

/**
 * Uppercases each value and returns the first two-letter code found in the ISO country list; the
 * lazy sequence stops at that match.
 */
fun selectIsoCountry(values: Sequence<String>): String? {
    return values.map { it.uppercase() }.firstOrNull { isIsoCountryCodeValue(it) }
}

private fun isIsoCountryCodeValue(value: String): Boolean {
    return value.length == 2 && value in Locale.getISOCountries()
}

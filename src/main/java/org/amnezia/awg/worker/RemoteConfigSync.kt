/*
 * Fetches encrypted settings from a list of endpoints, decrypts them with AES-GCM and turns the
 * result into a check result for the caller. check runs on the IO dispatcher and calls
 * fetchRemoteSettings. It stores two text fields in the "remote_config" preferences, decrypts and
 * de-duplicates the key URLs, passes them to RemoteKeyUpdateManager and records the outcome there.
 * The same preferences keep one ETag per endpoint, so a later check can get a 304 and skip
 * decryption. Any exception inside check is caught and returned as Failed rather than thrown.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object RemoteConfigSync {

    /** The system property (comma-separated URLs) points a run or a test at this machine. */
    private val endpoints = System.getProperty("org.amnezia.awg.settingsUrls")?.split(',') ?: listOf(
        "https://settings.example/api/settings/config",
        "https://backup.example/config/"
    )

    private const val APP_KEY = "APP_KEY_PLACEHOLDER"
    private const val APP_KEY_HEADER = "X-App-Key"
    private const val GCM_IV_SIZE_BYTES = 12
    private const val TAG = "RemoteConfigSync"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    private val gson: Gson = Gson()

    /**
     * Returns NoChanges on a 304, or when no update is pending after publishing. Returns
     * Unavailable when every endpoint failed and UpdateAvailable with the pending count. Returns
     * Failed when any step throws.
     */
    suspend fun check(
        context: Context,
        forceNetwork: Boolean = false
    ): RemoteConfigCheckResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

        try {
            when (val fetchResult = fetchRemoteSettings(prefs, forceNetwork)) {
                FetchResult.NotModified -> {
                    RemoteKeyUpdateManager.recordCheck(appContext, "CURRENT", null)
                    RemoteConfigCheckResult.NoChanges
                }
                is FetchResult.Unavailable -> {
                    RemoteKeyUpdateManager.recordCheck(
                        context = appContext,
                        state = "UNAVAILABLE",
                        detail = fetchResult.detail
                    )
                    RemoteConfigCheckResult.Unavailable(fetchResult.detail)
                }
                is FetchResult.Updated -> {
                    val settings = fetchResult.settings

                    // Only non-null fields are written, so a field missing from the response keeps
                    // its previously stored value. apply() writes to disk asynchronously.
                    prefs.edit().apply {
                        settings.censorship_level?.let { putString("CENSORSHIP_LEVEL", it) }
                        settings.marquee_text?.let { putString("MARQUEE_TEXT", it) }
                        apply()
                    }

                    val keyPassphrase = "KEY_URL_PASSPHRASE_PLACEHOLDER"
                    // URLs are decrypted with their own key, derived from a different secret than
                    // the settings payload.
                    val keyFromPassphrase = deriveKey(keyPassphrase)

                    // One URL per encoded path (the last one wins), ordered by path
                    val decryptedKeyUrls = extractKeyUrls(settings.key_urls)
                        .map { encryptedUrl -> decryptUrl(encryptedUrl, keyFromPassphrase) }
                        .associateBy { url -> url.toHttpUrl().encodedPath }
                        .values
                        .sortedBy { url -> url.toHttpUrl().encodedPath }

                    // Example: URLs with paths /k, /a and /k again collapse to two entries. The
                    // later /k wins, and /a comes first after sorting.
                    require(decryptedKeyUrls.isNotEmpty()) { "Settings contain no key URLs" }

                    RemoteKeyUpdateManager.publishPendingUpdate(
                        appContext,
                        decryptedKeyUrls,
                        forceNetwork,
                        forceNetwork
                    )

                    // The outcome is decided by the manager's pending state after publishing, not
                    // by how many URLs were sent.
                    if (RemoteKeyUpdateManager.hasPendingUpdate(appContext)) {
                        val availableKeys = RemoteKeyUpdateManager.pendingUpdateCount(appContext)
                        RemoteKeyUpdateManager.recordCheck(
                            context = appContext,
                            state = "AVAILABLE",
                            detail = availableKeys.toString()
                        )
                        RemoteConfigCheckResult.UpdateAvailable(availableKeys)
                    } else {
                        RemoteKeyUpdateManager.recordCheck(appContext, "CURRENT", null)
                        RemoteConfigCheckResult.NoChanges
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Remote configuration check failed", e)
            // Detail is capped at 240 characters. It falls back to the exception class name when
            // there is no message.
            val detail = e.message?.take(240) ?: e.javaClass.simpleName
            RemoteKeyUpdateManager.recordCheck(
                context = appContext,
                state = "FAILED",
                detail = detail
            )
            RemoteConfigCheckResult.Failed(detail)
        }
    }

    internal sealed interface FetchResult {
        data object NotModified : FetchResult
        data class Unavailable(val detail: String) : FetchResult
        data class Updated(val settings: RemoteSettings) : FetchResult
    }

    /**
     * Tries endpoints in list order and returns on the first 304 or successfully decoded body. A
     * non-2xx status adds "group: HTTP code" and moves on. Any exception, including the require
     * checks, adds a reason capped at 100 characters and moves on.
     */
    internal fun fetchRemoteSettings(
        prefs: SharedPreferences,
        forceNetwork: Boolean
    ): FetchResult {
        val failures = mutableListOf<String>()

        for ((index, url) in endpoints.withIndex()) {
            val endpointGroup = if (index == 0) "primary" else "failover"
            // Each endpoint gets its own ETag slot, keyed by the first 16 characters of the
            // signature of a one-element list holding its URL.
            val etagKey = "CONFIG_ETAG_${RemoteKeyPolicy.signature(listOf(url)).take(16)}"
            val storedETag = prefs.getString(etagKey, null)
            val request = Request.Builder()
                .url(url)
                .header(APP_KEY_HEADER, APP_KEY)
                .header("Accept", "application/json, text/plain, */*")
                .apply {
                    // Forcing the network drops the conditional header, so the server has to send
                    // a full body.
                    if (!forceNetwork && !storedETag.isNullOrBlank()) {
                        header("If-None-Match", storedETag)
                    }
                }
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (response.code == 304) {
                        return FetchResult.NotModified
                    }
                    if (!response.isSuccessful) {
                        failures += "$endpointGroup: HTTP ${response.code}"
                        // return@use leaves only the lambda, so the for loop continues with the
                        // next endpoint.
                        return@use
                    }

                    val payload = response.body?.string().orEmpty()
                    require(payload.isNotBlank()) { "Empty settings payload" }

                    val ciphertextBytes = Base64.decode(extractEncryptedPayload(payload), Base64.DEFAULT)
                    // The payload key is the SHA-256 of the same value sent in the X-App-Key
                    // header.
                    val settingsKey = deriveKey(APP_KEY)
                    val settingsJson = decrypt(ciphertextBytes, settingsKey)
                    val settings = gson.fromJson(settingsJson, RemoteSettings::class.java)
                    require(extractKeyUrls(settings.key_urls).isNotEmpty()) {
                        "Settings contain no key_urls"
                    }

                    // The ETag is saved only after decryption and validation succeed, so a bad
                    // body is never stored as the current version.
                    response.header("ETag")?.let { newETag ->
                        prefs.edit().putString(etagKey, newETag).apply()
                    }
                    Log.i(TAG, "Remote settings loaded from $endpointGroup")
                    return FetchResult.Updated(settings)
                }
            } catch (e: Exception) {
                val safeReason = e.message?.take(100) ?: e.javaClass.simpleName
                failures += "$endpointGroup: $safeReason"
                Log.w(TAG, "Settings endpoint failed: $url", e)
            }
        }

        // ifBlank supplies a message when the endpoint list produced no failures to report.
        return FetchResult.Unavailable(failures.joinToString("; ").ifBlank { "No endpoint responded" })
    }

    /**
     * For a JSON object, returns the first of payload, data or config that is a primitive, so
     * {"data":"QUJD"} gives "QUJD". Any other body is trimmed and has one pair of surrounding
     * quotes removed.
     */
    private fun extractEncryptedPayload(body: String): String {
        val trimmed = body.trim()
        return if (trimmed.startsWith("{")) {
            val jsonObject = gson.fromJson(trimmed, JsonElement::class.java).asJsonObject
            sequenceOf("payload", "data", "config")
                .mapNotNull { key -> jsonObject.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
                .firstOrNull()
                ?: error("Encrypted payload field is missing")
        } else {
            trimmed.removeSurrounding("\"")
        }
    }

    /**
     * A null or non-array element gives an empty list. Example: ["a", {"url":"b"}, 5, {}] gives a,
     * b and "5". The number is a primitive, and the empty object has no url.
     */
    internal fun extractKeyUrls(element: JsonElement?): List<String> {
        if (element == null || !element.isJsonArray) return emptyList()
        return element.asJsonArray.mapNotNull { item ->
            when {
                item.isJsonPrimitive -> item.asString
                item.isJsonObject -> item.asJsonObject.get("url")?.asString
                else -> null
            }
        }.filter { it.isNotBlank() }
    }

    internal fun decryptUrl(value: String, key: ByteArray): String {
        val url = if (value.startsWith("https://") || value.startsWith("http://")) {
            value
        } else {
            val raw = Base64.decode(value.trim(), Base64.DEFAULT)
            decrypt(raw, key)
        }
        require(url.startsWith("https://")) { "Only HTTPS key URLs are accepted" }
        return url
    }

    /**
     * SHA-256 yields 32 bytes, so the resulting SecretKeySpec is an AES-256 key.
     */
    internal fun deriveKey(secret: String): ByteArray {
        return MessageDigest.getInstance("SHA-256")
            .digest(secret.toByteArray(Charsets.UTF_8))
    }

    // Input layout: 12-byte IV, then ciphertext with the 16-byte GCM tag appended
    private fun decrypt(raw: ByteArray, key: ByteArray): String {
        // Input must exceed 28 bytes: the 12-byte IV, the 16-byte tag and at least one ciphertext
        // byte. A 29-byte input decrypts to one byte.
        require(raw.size > GCM_IV_SIZE_BYTES + 16) { "Encrypted payload is too short" }

        val iv = raw.copyOfRange(0, GCM_IV_SIZE_BYTES)
        val ciphertextWithTag = raw.copyOfRange(GCM_IV_SIZE_BYTES, raw.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
        }
        // doFinal throws when the tag does not verify, for example with a wrong key or altered
        // bytes. The callers' try blocks turn that into a failure entry.
        return String(cipher.doFinal(ciphertextWithTag), Charsets.UTF_8)
    }
}

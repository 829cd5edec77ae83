/*
 * Works out a two-letter uppercase country code for the device by trying sources in order: the
 * SIM, then the mobile network, then a GeoIP lookup through XTeleportClient, then the system
 * locale. Each source helper returns null on any exception or on a value that is not exactly two
 * characters, so the chain moves on to the next source. isRestrictedRegion then checks a code
 * against a fixed set.
 */
package org.amnezia.awg.util.country

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.api.XTeleportClient

object CountryDetector {
    private const val TAG = "CountryDetector"

    // Countries treated as restricted regions
    private val RESTRICTED_COUNTRIES = setOf(
        "RU", // Russia
        "CN", // China
        "IR", // Iran
        "AE", // UAE
        "SA", // Saudi Arabia
        "BY", // Belarus
    )

    /**
     * Runs on the IO dispatcher because the GeoIP step is a network call. The first source that
     * returns a code wins, so a SIM reading "ru" returns "RU" without any network request.
     */
    suspend fun detectCountry(context: Context): String = withContext(Dispatchers.IO) {
        getSimCountry(context)?.let {
            Log.i(TAG, "Country detected from SIM: $it")
            return@withContext it
        }

        getNetworkCountry(context)?.let {
            Log.i(TAG, "Country detected from Network: $it")
            return@withContext it
        }

        val geoIp = getGeoIpCountry()
        if (geoIp != null) {
            Log.i(TAG, "Country detected from GeoIP: $geoIp")
            return@withContext geoIp
        }

        // This last step is not validated, so the function never returns null but may return a
        // code that is not two letters.
        val systemLocale = Locale.getDefault().country.uppercase()
        Log.i(TAG, "Falling back to system locale country: $systemLocale")
        return@withContext systemLocale
    }

    internal fun getSimCountry(context: Context): String? {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The length check turns an empty or malformed ISO value into null, so detectCountry
            // falls through to the next source.
            return tm.simCountryIso?.takeIf { it.length == 2 }?.uppercase()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get SIM country", e)
            return null
        }
    }

    internal fun getNetworkCountry(context: Context): String? {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return tm.networkCountryIso?.takeIf { it.length == 2 }?.uppercase()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get network country", e)
            return null
        }
    }

    internal suspend fun getGeoIpCountry(): String? = try {
        val response = XTeleportClient.api.getGeoIp()
        response.countryCode?.takeIf { it.length == 2 }?.uppercase()
    } catch (e: Exception) {
        Log.e(TAG, "GeoIP detection failed", e)
        null
    }

    /**
     * Uppercasing makes "by" match "BY". A null code is never in the set, so the result is false.
     */
    fun isRestrictedRegion(countryCode: String?): Boolean =
        countryCode?.uppercase() in RESTRICTED_COUNTRIES

    fun getRestrictedCountries(): Set<String> = RESTRICTED_COUNTRIES
}

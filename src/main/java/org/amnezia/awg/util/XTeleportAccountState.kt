/*
 * Decides from a User and its UserService list whether the account has a paid tariff. That holds
 * when the user's premium flag comes with a future expiry, or when any service has a type in a
 * fixed set and a future expiry. resolveTariff returns the result in memory, while
 * saveEntitlements persists a similar result under several keys. Dates are checked only at day
 * granularity.
 */
package org.amnezia.awg.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

object XTeleportAccountState {
    /**
     * Expiry strings beginning with this prefix are treated as having no date.
     */
    private const val ZERO_TIME_PREFIX = "0001-01-01"

    data class TariffState(
        val hasActiveTariff: Boolean,
        val premiumExpiresAt: String?,
        val premiumService: UserService?
    )

    fun resolveTariff(user: User, services: List<UserService> = emptyList()): TariffState {
        val hasPremium = user.is_premium && isFutureDate(user.premium_expires_at)
        val premiumService = latestActiveService(services)
        val hasTariff = hasPremium || premiumService != null

        return TariffState(
            hasActiveTariff = hasTariff,
            premiumExpiresAt = premiumService?.expires_at.expiresOrNull() ?: user.premium_expires_at.expiresOrNull(),
            premiumService = premiumService
        )
    }

    fun isPremiumService(service: UserService): Boolean = isActiveXpnService(service)

    fun isFutureDate(dateStr: String?): Boolean {
        if (dateStr.isNullOrEmpty()) return false
        if (dateStr.startsWith(ZERO_TIME_PREFIX)) return false

        // A new formatter is built on each call because SimpleDateFormat instances are not safe to
        // share between threads.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return try {
            // Only the first ten characters are parsed, as midnight in the default time zone, so a
            // date equal to today is already past and returns false.
            val date = format.parse(dateStr.take(10))
            (date?.time ?: 0L) > System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    fun isActiveXpnService(service: UserService): Boolean {
        val normalizedServiceType = service.service_type.trim().lowercase(Locale.US)
        // The nested esim type wins over rdp, and with neither present the empty string never
        // matches the set.
        val normalizedType = service.esim?.type?.trim()?.lowercase(Locale.US)
            ?: service.rdp?.type?.trim()?.lowercase(Locale.US)
            ?: ""
        val premiumTypes = setOf(
            "xpn-m", "xpn-y", "monthly_premium", "annual_premium",
            "core-vpn", "core-vpn-yearly", "xpn core access", "xpn"
        )
        val hasPremiumType = normalizedServiceType in premiumTypes || normalizedType in premiumTypes
        return hasPremiumType && isFutureDate(service.expires_at)
    }

    // Active service with the latest expiry; missing expiries compare as "".
    private fun latestActiveService(services: List<UserService>): UserService? {
        return services
            .filter(::isActiveXpnService)
            .maxByOrNull { it.expires_at.expiresOrNull().orEmpty() }
    }

    private fun String?.expiresOrNull(): String? =
        this?.takeIf { it.isNotBlank() && !it.startsWith(ZERO_TIME_PREFIX) }

    fun saveEntitlements(context: Context, user: User, services: List<UserService> = emptyList()) {
        val hasPremium = user.is_premium && isFutureDate(user.premium_expires_at)
        val premiumService = latestActiveService(services)
        val hasPremiumService = premiumService != null
        // Stores the user's raw expiry, not the service expiry that resolveTariff prefers; a null
        // here removes premium_expires_at while premiumExpiresAt gets an empty string.
        val premiumExpiresAt = user.premium_expires_at

        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("has_tariff", hasPremium || hasPremiumService)
            .putString("premium_expires_at", premiumExpiresAt)
            .putBoolean("isPremium", hasPremium)
            .putString("premiumExpiresAt", premiumExpiresAt.orEmpty())
            .putString("activeXpnServiceExpiresAt", premiumService?.expires_at.orEmpty())
            .putBoolean("hasUnlimitedXpn", hasPremium || hasPremiumService)
            .apply()
    }
}

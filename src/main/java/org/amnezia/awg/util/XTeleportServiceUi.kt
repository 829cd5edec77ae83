/*
 * Turns user services from the XTP API into display data: sort order, localized name and expiry
 * date. Sorting and date formatting share parseExpiry, which converts API timestamps to the device
 * zone. Names come from string resources for premium, esim and rdp services, and from the raw type
 * otherwise.
 */
package org.amnezia.awg.util

import android.content.Context
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService

/** Парсинг и отображение сервисов пользователя из XTP-API. */
object XTeleportServiceUi {

    /**
     * Read once at initialization, so later device zone changes are not picked up.
     */
    private val systemZone: ZoneId = ZoneId.systemDefault()

    /** Сначала основная услуга, затем остальные; внутри группы — более поздний [UserService.expiresAt] выше. */
    fun sortServicesForDisplay(services: List<UserService>): List<UserService> =
        services.sortedWith(
            compareByDescending<UserService> { XTeleportAccountState.isPremiumService(it) }
                .thenByDescending { parseExpiry(it.expiresAt)?.toInstant() }
                .thenBy { serviceSortKey(it) },
        )

    /**
     * Premium wins over type. Otherwise the trimmed type decides, ignoring case. Other types show
     * the type and the untrimmed plan, e.g. ' vpn ' with 'pro' gives 'vpn - pro', and no plan
     * gives just 'vpn'.
     */
    fun serviceDisplayName(context: Context, service: UserService): String {
        val raw = service.serviceType.trim()
        if (XTeleportAccountState.isPremiumService(service)) {
            return context.getString(R.string.billing_service_xpn_core_access)
        }
        if (raw.equals("esim", ignoreCase = true)) {
            return esimPlanDisplayName(context, service.planName)
        }
        if (raw.equals("rdp", ignoreCase = true)) {
            return rdpPlanDisplayName(context, service.planName)
        }
        return if (!service.planName.isNullOrBlank()) {
            "$raw - ${service.planName}"
        } else {
            raw
        }
    }

    /**
     * Gives a medium localized date in the device zone, or fallback when the value cannot be
     * parsed.
     */
    fun formatExpiryDate(value: String?, fallback: String = ""): String {
        val zoned = parseExpiry(value) ?: return fallback
        return zoned.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM),
        )
    }

    internal fun parseExpiry(value: String?): ZonedDateTime? {
        // Null, blank and the year-one placeholder all count as no expiry. Offset timestamps are
        // tried first, then Instant, and if both fail the result is null.
        if (value.isNullOrBlank() || value.startsWith("0001-01-01")) return null
        return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(systemZone) }
            .recoverCatching { Instant.parse(value).atZone(systemZone) }
            .getOrNull()
    }

    /**
     * This is the last tie-breaker in sorting, where unparsed expiries, being null, fall after
     * dated ones. Type VPN with plan Pro gives vpn:pro, and no plan gives vpn:.
     */
    internal fun serviceSortKey(service: UserService): String =
        "${service.serviceType.lowercase(Locale.US)}:${service.planName?.lowercase(Locale.US).orEmpty()}"

    /**
     * Known plans match in any case. Other non-empty names, even blank ones, use the custom
     * template with underscores turned into spaces, e.g. Travel_Pack gives Travel Pack.
     */
    private fun esimPlanDisplayName(context: Context, planName: String?): String = when (planName?.lowercase(Locale.US)) {
        "esim_unlim_50" -> context.getString(R.string.billing_service_esim_unlimited_multi)
        "esim_multi_5gb_20" -> context.getString(R.string.billing_service_esim_5gb_multi)
        "esim_multi_20gb_30" -> context.getString(R.string.billing_service_esim_20gb_multi)
        "esim_data_3gb_10" -> context.getString(R.string.billing_service_esim_3gb_data)
        "esim_us_3gb_15" -> context.getString(R.string.billing_service_esim_3gb_us_number)
        "esim_uk_6" -> context.getString(R.string.billing_service_esim_uk_number)
        null, "" -> context.getString(R.string.billing_service_esim_default)
        else -> context.getString(
            R.string.billing_service_esim_custom,
            planName.replace('_', ' '),
        )
    }

    /**
     * Unknown names get only a lowercase first letter title-cased: turbo becomes Turbo, and XL
     * stays XL.
     */
    private fun rdpPlanDisplayName(context: Context, planName: String?): String = when (planName?.lowercase(Locale.US)) {
        "stealth" -> context.getString(R.string.billing_service_rdp_stealth)
        "power" -> context.getString(R.string.billing_service_rdp_power)
        null, "" -> context.getString(R.string.billing_service_rdp_default)
        else -> context.getString(
            R.string.billing_service_rdp_custom,
            planName.replaceFirstChar { char ->
                if (char.isLowerCase()) {
                    char.titlecase(Locale.US)
                } else {
                    char.toString()
                }
            },
        )
    }
}

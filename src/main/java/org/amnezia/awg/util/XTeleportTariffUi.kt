/*
 * Picks the tariff title and description shown to users. Two eSIM tariffs get app strings, and all
 * others get the DTO's text for the given language.
 */
package org.amnezia.awg.util

import android.content.Context
import java.util.Locale
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.TariffDto

/** Отображение тарифа: для `esim-a` и `esim-b` — из строк приложения, не из ответа API. */
object XTeleportTariffUi {
    fun title(context: Context, tariff: TariffDto, language: String): String =
        when (normalizedKey(tariff)) {
            "esim-a" -> context.getString(R.string.tariff_esim_activation_title)
            "esim-b" -> context.getString(R.string.tariff_esim_eu_20gb_title)
            else -> tariff.getLocalizedTitle(language)
        }

    fun description(context: Context, tariff: TariffDto, language: String): String =
        when (normalizedKey(tariff)) {
            "esim-a" -> context.getString(R.string.tariff_esim_activation_desc)
            "esim-b" -> context.getString(R.string.tariff_esim_eu_20gb_desc)
            else -> tariff.getLocalizedDescription(language)
        }

    /**
     * The id is checked first, and the code only when the id is not one of the two keys. Both are
     * trimmed, lowercased and have underscores turned into hyphens, so id ' ESIM_A ' or code
     * 'Esim_B' match.
     */
    private fun normalizedKey(tariff: TariffDto): String {
        val id = tariff.id.trim().lowercase(Locale.ROOT).replace('_', '-')
        if (id == "esim-a" || id == "esim-b") return id
        return tariff.code.trim().lowercase(Locale.ROOT).replace('_', '-')
    }
}

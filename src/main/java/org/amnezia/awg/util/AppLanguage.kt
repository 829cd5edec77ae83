/*
 * Maps a language setting onto one of supportedCodes.
 */
package org.amnezia.awg.util

import android.content.Context
import java.util.Locale

object AppLanguage {
    val supportedCodes = setOf("en", "ru", "de", "fa", "fr", "tr", "zh")

    fun normalize(value: String?): String {
        // Example: " ZH_cn " gives zh, while pt-BR gives pt, which is unsupported, so it falls
        // back to en, as null does.
        val normalized = value?.trim()?.lowercase(Locale.ROOT)?.substringBefore('-')?.substringBefore('_')
        return normalized?.takeIf { it in supportedCodes } ?: "en"
    }

    /**
     * A stored app_language choice overrides the device's first locale.
     */
    fun current(context: Context): String {
        val stored = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getString("app_language", null)
        return normalize(stored ?: context.resources.configuration.locales[0].language)
    }
}

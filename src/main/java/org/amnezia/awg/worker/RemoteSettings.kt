package org.amnezia.awg.worker

import com.google.gson.JsonElement

/**
 * The decrypted settings document. key_urls is an array of URL strings or of objects with a
 * "url"; RemoteConfigSync.extractKeyUrls reads both.
 */
data class RemoteSettings(
    val censorship_level: String? = null,
    val marquee_text: String? = null,
    val key_urls: JsonElement? = null
)

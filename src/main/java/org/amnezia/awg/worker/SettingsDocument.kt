/*
 * Bundles raw settings JSON with RemoteSettings, key URLs, mirrors and an optional etag.
 */
package org.amnezia.awg.worker

data class SettingsDocument(
    val json: String,
    val settings: RemoteSettings,
    val keyUrls: List<String>,
    val mirrors: List<String>,
    val etag: String?,
)

/*
 * Picks at most one config source, preferring remote content over packaged content, except for
 * names where RedAlertXrayPolicy applies, which only ever use the packaged copy.
 */
package org.amnezia.awg.util

object XrayConfigSourcePolicy {
    fun select(
        configName: String,
        remoteContent: String?,
        packagedContent: String?,
    ): List<XrayConfigSource> {
        // Blank content counts as absent, so an empty list means there is no usable source.
        val packaged = packagedContent?.takeIf { it.isNotBlank() }
        if (RedAlertXrayPolicy.appliesTo(configName)) {
            return listOfNotNull(
                packaged?.let { XrayConfigSource("packaged/$configName", it) },
            )
        }
        val remote = remoteContent?.takeIf { it.isNotBlank() }
        return when {
            remote != null -> listOf(XrayConfigSource("remote/$configName", remote))
            packaged != null -> listOf(XrayConfigSource("packaged/$configName", packaged))
            else -> emptyList()
        }
    }
}

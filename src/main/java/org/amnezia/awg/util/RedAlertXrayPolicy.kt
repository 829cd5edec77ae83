package org.amnezia.awg.util

/**
 * Applies only to this exact asset path, compared case-sensitively.
 */
object RedAlertXrayPolicy {
    const val CONFIG_ASSET = "russia/moscow.yaml"

    fun appliesTo(configName: String): Boolean =
        configName == CONFIG_ASSET
}

/*
 * Describes a VPN key by name, URL, content and type, all required non-null strings.
 */
package org.amnezia.awg.backend.api

data class VpnKey(
    val name: String,
    val url: String,
    val content: String,
    val type: String,
)

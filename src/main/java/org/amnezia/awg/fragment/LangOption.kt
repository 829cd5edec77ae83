package org.amnezia.awg.fragment

/**
 * As a data class, options with equal fields compare equal.
 */
data class LangOption(
    val flag: String,           // emoji flag
    val name: String,           // display name
    val code: String,           // language code
    val region: String = "",    // region code, empty if none
)

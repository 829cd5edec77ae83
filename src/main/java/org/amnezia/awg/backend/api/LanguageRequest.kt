/*
 * Wraps a single language string in its own data class type.
 */
package org.amnezia.awg.backend.api

data class LanguageRequest(val language: String)

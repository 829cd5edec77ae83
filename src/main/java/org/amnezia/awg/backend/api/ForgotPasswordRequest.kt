/*
 * Pairs a login with a method string, both non-null and required.
 */
package org.amnezia.awg.backend.api

data class ForgotPasswordRequest(
    val login: String,
    val method: String
)

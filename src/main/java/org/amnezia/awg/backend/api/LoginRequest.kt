/*
 * Pairs a login string with a password string, both non-null and required.
 */
package org.amnezia.awg.backend.api

data class LoginRequest(
    val login: String,
    val password: String
)

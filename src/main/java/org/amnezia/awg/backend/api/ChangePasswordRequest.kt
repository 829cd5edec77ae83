/*
 * Pairs current_password with new_password; both strings are required and non-null.
 */
package org.amnezia.awg.backend.api

data class ChangePasswordRequest(val current_password: String, val new_password: String)

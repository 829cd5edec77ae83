/*
 * Carries a single new_email string for an email change request.
 */
package org.amnezia.awg.backend.api

data class ChangeEmailRequest(val new_email: String)

/*
 * Represents the session as anonymous, authenticated or expired; the last two carry a generation
 * number, a token fingerprint and a user that may be null.
 */
package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.User

sealed interface SessionState {
    data object Anonymous : SessionState
    data class Authenticated(
        val generation: Long,
        val tokenFingerprint: String,
        val user: User?,
    ) : SessionState
    data class SessionExpired(
        val generation: Long,
        val tokenFingerprint: String,
        val user: User?,
    ) : SessionState
}

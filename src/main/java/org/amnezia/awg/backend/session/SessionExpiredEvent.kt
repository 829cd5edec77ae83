/*
 * Identifies an expired session by generation and token fingerprint, without holding the token.
 */
package org.amnezia.awg.backend.session

data class SessionExpiredEvent(
    val generation: Long,
    val tokenFingerprint: String
)

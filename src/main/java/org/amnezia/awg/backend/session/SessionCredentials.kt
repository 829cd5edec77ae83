/*
 * Pairs a bearer token with its generation and fingerprint for logging and expiry.
 */
package org.amnezia.awg.backend.session

class SessionCredentials(
    val token: String,
    val generation: Long,
    val fingerprint: String
)

/*
 * Log record for one request: status and cancellation reason may be null, and the token appears
 * only as a fingerprint.
 */
package org.amnezia.awg.backend.session

data class SafeRequestLog(
    val endpoint: String,
    val status: Int?,
    val hasAuthorization: Boolean,
    val sessionGeneration: Long,
    val tokenFingerprint: String,
    val cancellationReason: String? = null
)

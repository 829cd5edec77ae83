/*
 * Asks for an RDP password change, identifying the target only by service id.
 */
package org.amnezia.awg.backend.api

data class RdpPasswordChangeRequest(
    val service_id: String
)

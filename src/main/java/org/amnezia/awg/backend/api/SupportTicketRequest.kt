/*
 * Carries a support ticket whose only content is a free-text description.
 */
package org.amnezia.awg.backend.api

data class SupportTicketRequest(
    val description: String
)

/*
 * Holds one support ticket's fields, each nullable and defaulting to null.
 */
package org.amnezia.awg.backend.api

data class SupportTicketResponse(
    val id: String? = null,
    val description: String? = null,
    val status: String? = null,
    val response: String? = null,
    val created_at: String? = null
)

@file:JvmName("XTeleportApiKt")

package org.amnezia.awg.backend.api

import com.google.gson.Gson
import retrofit2.HttpException

/**
 * A 2xx reply is always treated as a created ticket. An empty or unparseable body yields a
 * placeholder echoing the request description.
 */
suspend fun XTeleportApi.createSupportTicketTolerant(
    token: String,
    request: SupportTicketRequest
): SupportTicketResponse {
    val response = createSupportTicketRaw(token, request)
    if (!response.isSuccessful) {
        // Non-2xx replies still throw, matching the other API calls.
        throw HttpException(response)
    }

    val rawBody = response.body()?.string()?.trim().orEmpty()
    if (rawBody.isEmpty()) {
        return SupportTicketResponse("", request.description, "created", null, "")
    }

    return try {
        // A literal "null" body makes fromJson return null. The !! throw is caught below and falls
        // back to the placeholder.
        Gson().fromJson(rawBody, SupportTicketResponse::class.java)!!
    } catch (_: Exception) {
        SupportTicketResponse("", request.description, "created", null, "")
    }
}

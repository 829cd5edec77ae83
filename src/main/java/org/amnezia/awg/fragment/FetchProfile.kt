/*
 * Requests the User profile from the API, sending the token prefixed with "Bearer ".
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.XTeleportClient

private suspend fun fetchProfile(token: String): User {
    return XTeleportClient.api.getProfile("Bearer $token")
}

/*
 * Requests the user's service list from the API, sending the token prefixed with "Bearer ".
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

private suspend fun fetchServices(token: String): List<UserService> {
    return XTeleportClient.api.getServices("Bearer $token")
}

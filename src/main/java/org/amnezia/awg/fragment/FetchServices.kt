/*
 * Fetches the user's services from the API, sending the token as a Bearer header.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

private suspend fun fetchServices(token: String): List<UserService> =
    XTeleportClient.api.getServices("Bearer $token")

/*
 * Fetches the user's profile from the API, sending the token as a Bearer header.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.XTeleportClient

private suspend fun fetchUserProfile(token: String): User =
    XTeleportClient.api.getProfile("Bearer $token")

/*
 * Fetches the current user's profile through the shared API client and returns the User.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.XTeleportClient

internal class ProfileRequest {

    suspend operator fun invoke(): User {
        return XTeleportClient.api.getProfile(token = "")
    }
}

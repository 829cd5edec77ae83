/*
 * Fetches the user's list of services through the shared API client and returns it as received.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient

internal class ServicesRequest {

    suspend operator fun invoke(): List<UserService> {
        return XTeleportClient.api.getServices(token = "")
    }
}

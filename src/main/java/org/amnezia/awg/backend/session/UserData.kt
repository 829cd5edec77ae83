/*
 * Groups one non-null user with a list of user services.
 */
package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

data class UserData(
    val user: User,
    val services: List<UserService>,
)

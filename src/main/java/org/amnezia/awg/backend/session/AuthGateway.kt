package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest

/** The two unauthenticated calls that hand out a session token. */
interface AuthGateway {
    suspend fun login(request: LoginRequest): AuthResponse
    suspend fun register(request: RegisterRequest): AuthResponse
}

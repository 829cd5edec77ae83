package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest

/**
 * Signs in through the gateway and saves the session before returning, so callers of
 * onAuthSuccess already find the token in the session manager.
 */
class AuthRepository(
    private val gateway: AuthGateway,
    private val sessionManager: SessionManager,
    private val userData: UserDataRepository
) {
    suspend fun login(request: LoginRequest): AuthResponse = authenticate { gateway.login(request) }

    suspend fun register(request: RegisterRequest): AuthResponse = authenticate { gateway.register(request) }

    private suspend fun authenticate(call: suspend () -> AuthResponse): AuthResponse {
        val response = call()
        // Gson leaves "user" null when the reply has none, whatever the declared type says.
        val user = checkNotNull(response.user as org.amnezia.awg.backend.api.User?) { "Server returned no user" }
        sessionManager.saveAuthenticated(response.accessToken, user)
        // The previous account's services must not show under the new one.
        userData.setInitialUser(user)
        return response
    }
}

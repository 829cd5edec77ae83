package org.amnezia.awg.backend.session

class AccountSessionCoordinator(
    private val sessionManager: SessionManager,
    private val userDataRepository: UserDataRepository
) {
    suspend fun logout() {
        // Invalidate the session before clearing cached user data.
        sessionManager.logout()
        // If sessionManager.logout throws, cached user data is left in place.
        userDataRepository.clear()
    }
}

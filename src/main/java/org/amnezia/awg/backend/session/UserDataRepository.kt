/*
 * Holds the user's profile and service list as an observable state and refreshes both together
 * from requests the caller supplies. refresh sets Loading with the last good data, then moves to
 * Content, SessionExpired or NetworkError, and each of these keeps that data. A result is dropped
 * if the credentials' generation changed while the requests ran, so it never overwrites a newer
 * session. setContent also passes the user to SessionManager, but setInitialUser does not.
 */
package org.amnezia.awg.backend.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import retrofit2.HttpException

class UserDataRepository(private val sessionManager: SessionManager) {
    private val mutableState = MutableStateFlow<UserDataState>(UserDataState.Empty)
    val state: StateFlow<UserDataState> = mutableState.asStateFlow()

    fun setInitialUser(
        user: User,
        previousServices: List<UserService> = emptyList(),
    ) {
        mutableState.value = UserDataState.Content(UserData(user, previousServices))
    }

    fun setContent(
        user: User,
        services: List<UserService>,
    ) {
        sessionManager.setUser(user)
        mutableState.value = UserDataState.Content(UserData(user, services))
    }

    suspend fun refresh(
        profileRequest: suspend () -> User,
        servicesRequest: suspend () -> List<UserService>,
    ): UserDataState {
        val previousState = mutableState.value
        val previousData = previousState.lastSuccessfulData()
        // Taken before the requests start. With no credentials this is null, and null equals null,
        // so a refresh that runs with no session and ends with none still counts as the same
        // session.
        val generation = sessionManager.credentials()?.generation
        mutableState.value = UserDataState.Loading(previousData)
        try {
            val fresh = supervisorScope {
                val profile = async { captureRequest(profileRequest) }
                val services = async { captureRequest(servicesRequest) }
                // Wait for both requests before reporting the first failure.
                val profileResult = profile.await()
                val servicesResult = services.await()
                // Profile is unwrapped first, so when both requests fail, the profile's error is
                // the one reported.
                UserData(profileResult.getOrThrow(), servicesResult.getOrThrow())
            }
            // Drop results that belong to a session generation that is no longer current.
            if (generation != sessionManager.credentials()?.generation) return mutableState.value
            setContent(fresh.user, fresh.services)
            return mutableState.value
        } catch (error: CancellationException) {
            // On cancellation the state goes back to what it was before Loading, but only if the
            // session is unchanged, and the cancellation is rethrown.
            if (generation == sessionManager.credentials()?.generation) mutableState.value = previousState
            throw error
        } catch (error: Throwable) {
            if (generation != sessionManager.credentials()?.generation) return mutableState.value
            // A 401 response, or a manager already in SessionExpired, gives SessionExpired. Any
            // other error gives NetworkError.
            val next = if (error.isUnauthorized() || sessionManager.state.value is SessionState.SessionExpired) {
                UserDataState.SessionExpired(previousData)
            } else {
                UserDataState.NetworkError(previousData, error)
            }
            mutableState.value = next
            return next
        }
    }

    fun clear() {
        mutableState.value = UserDataState.Empty
    }

    /**
     * A failure becomes a Result, so one failing request does not cancel its sibling in the
     * supervisor scope. Cancellation still propagates.
     */
    private suspend fun <T> captureRequest(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }

    private fun Throwable.isUnauthorized(): Boolean = this is HttpException && code() == 401
}

/**
 * Returns the data that any state keeps. Empty gives null.
 */
fun UserDataState.lastSuccessfulData(): UserData? = when (this) {
    is UserDataState.Content -> data
    is UserDataState.Loading -> previous
    is UserDataState.SessionExpired -> previous
    is UserDataState.NetworkError -> previous
    UserDataState.Empty -> null
}

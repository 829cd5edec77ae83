/*
 * Models the user-data load states, each non-empty state except Content carrying the previously
 * loaded data, if any.
 */
package org.amnezia.awg.backend.session

sealed interface UserDataState {
    data object Empty : UserDataState
    data class Loading(val previous: UserData?) : UserDataState
    data class Content(val data: UserData) : UserDataState
    data class SessionExpired(val previous: UserData?) : UserDataState
    data class NetworkError(
        val previous: UserData?,
        val cause: Throwable,
    ) : UserDataState
}

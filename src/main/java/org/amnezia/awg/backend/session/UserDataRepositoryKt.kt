@file:JvmName("UserDataRepositoryKt")

package org.amnezia.awg.backend.session

/**
 * Returns the data to keep showing during loading or errors; null only for Empty.
 */
fun UserDataState.lastSuccessfulData(): UserData? = when (this) {
    is UserDataState.Content -> data
    is UserDataState.Loading -> previous
    is UserDataState.SessionExpired -> previous
    is UserDataState.NetworkError -> previous
    UserDataState.Empty -> null
}

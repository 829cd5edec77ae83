package org.amnezia.awg.backend.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persists credentials only when callers call [save].
 * All store access is serialized by a mutex and runs on the IO dispatcher.
 */
class RememberedCredentialsManager(
    private val store: RememberedCredentialsStore
) {
    private val mutationMutex = Mutex()

    suspend fun load(): RememberedCredentials? {
        // Reads take the same mutex, so a load never overlaps a save or clear.
        return mutationMutex.withLock { withContext(Dispatchers.IO) { store.read() } }
    }

    suspend fun save(login: String, password: String) {
        // A blank login or password throws IllegalArgumentException before the lock is taken, so
        // nothing is written.
        require(login.isNotBlank() && password.isNotBlank())
        mutationMutex.withLock {
            withContext(Dispatchers.IO) {
                store.write(RememberedCredentials(login, password))
            }
        }
    }

    suspend fun clear() {
        mutationMutex.withLock { withContext(Dispatchers.IO) { store.clear() } }
    }
}

/*
 * Tracks a login session as one immutable snapshot of token, generation, user and expired flag,
 * swapped atomically and mirrored into a public state flow. Logging in and logging out queue on a
 * coroutine mutex and store the token off the main thread. They then publish under a plain monitor
 * that setUser and expireIfGeneration also take, so each snapshot change and its flow update
 * happen together. Every new token or logout raises the generation, so a caller can expire only
 * the session it used.
 */
package org.amnezia.awg.backend.session

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.amnezia.awg.backend.api.User

/**
 * Holds the session token, its generation and the signed-in user. It
 * restores the startup token synchronously from the token store.
 */
class SessionManager(private val tokenStore: TokenStore) {
    private data class Snapshot(
        val token: String?,
        val generation: Long,
        val user: User?,
        val expired: Boolean
    )

    private val mutationMutex = Mutex()
    private val synchronousMutationLock = Any()
    /**
     * A blank stored token counts as absent, so startup begins anonymous at generation 0. A usable
     * token starts at generation 1.
     */
    private val initialToken: String? = tokenStore.readToken()?.takeIf { token ->
        token.isNotBlank()
    }
    private val snapshot = AtomicReference(
        Snapshot(
            token = initialToken,
            generation = if (initialToken == null) 0 else 1,
            user = null,
            expired = false
        )
    )
    private val mutableState: MutableStateFlow<SessionState>
    val state: StateFlow<SessionState>
    /**
     * The extra slot lets the non-suspending tryEmit in expireIfGeneration hand an event to a slow
     * collector. If the slot is already full, that event is not delivered.
     */
    private val mutableExpirationEvents = MutableSharedFlow<SessionExpiredEvent>(
        extraBufferCapacity = 1
    )
    val expirationEvents: SharedFlow<SessionExpiredEvent> = mutableExpirationEvents.asSharedFlow()
    private val expiredTransitionCounter = AtomicLong(0)

    init {
        mutableState = MutableStateFlow(snapshot.get().toPublicState())
        state = mutableState.asStateFlow()
    }

    internal val expiredTransitionCount: Long
        get() = expiredTransitionCounter.get()

    /**
     * Returns null once the session is expired, even though the token is still held. The
     * generation is returned with the token so a failed request can pass it to expireIfGeneration.
     */
    fun credentials(): SessionCredentials? = snapshot.get().let { current ->
        val token = current.token
        if (token == null || current.expired) null else
            SessionCredentials(token, current.generation, tokenFingerprint(token))
    }

    fun currentToken(): String? = credentials()?.token

    suspend fun saveAuthenticated(token: String, user: User) {
        require(token.isNotBlank()) { "Server returned an empty accessToken" }
        mutationMutex.withLock {
            // The token is written before the snapshot changes, so a write that throws leaves the
            // in-memory session as it was.
            withContext(Dispatchers.IO) { tokenStore.writeToken(token) }
            synchronized(synchronousMutationLock) {
                val current = snapshot.get()
                val next = Snapshot(token, current.generation + 1, user, expired = false)
                snapshot.set(next)
                mutableState.value = next.toPublicState()
            }
        }
    }

    fun setUser(user: User) {
        synchronized(synchronousMutationLock) {
            val current = snapshot.get()
            // A user that arrives after logout or expiry is ignored.
            if (current.token == null || current.expired) return
            val next = current.copy(user = user)
            snapshot.set(next)
            mutableState.value = next.toPublicState()
        }
    }

    fun expireIfGeneration(generation: Long): Boolean {
        synchronized(synchronousMutationLock) {
            val current = snapshot.get()
            // For example, a request sent with generation 3 fails after a new login has raised the
            // generation to 4: this returns false and the new session survives. Only the first
            // matching call returns true.
            if (current.token == null || current.expired || current.generation != generation) return false
            val next = current.copy(expired = true)
            snapshot.set(next)
            mutableState.value = next.toPublicState()
            expiredTransitionCounter.incrementAndGet()
            mutableExpirationEvents.tryEmit(
                SessionExpiredEvent(next.generation, tokenFingerprint(next.token))
            )
            return true
        }
    }

    suspend fun logout() {
        mutationMutex.withLock {
            withContext(Dispatchers.IO) { tokenStore.clearToken() }
            synchronized(synchronousMutationLock) {
                val current = snapshot.get()
                // The generation still rises here, so credentials captured before logout cannot
                // expire a later session.
                snapshot.set(Snapshot(null, current.generation + 1, null, expired = false))
                mutableState.value = SessionState.Anonymous
            }
        }
    }

    private fun Snapshot.toPublicState(): SessionState {
        val currentToken = token ?: return SessionState.Anonymous
        return if (expired) {
            SessionState.SessionExpired(generation, tokenFingerprint(currentToken), user)
        } else {
            SessionState.Authenticated(generation, tokenFingerprint(currentToken), user)
        }
    }

}

/**
 * Returns "-" for null or blank. Otherwise it returns the first 10 hex characters of the SHA-256
 * of the token's default-charset bytes, which is 5 bytes of the hash.
 */
fun tokenFingerprint(token: String?): String {
    if (token.isNullOrBlank()) return "-"
    val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }.take(10)
}

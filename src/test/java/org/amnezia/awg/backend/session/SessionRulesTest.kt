/*
 * Checks SessionManager and SessionAuthInterceptor without Android, using a TokenStore held in
 * memory. One test follows the credential generation through login, expiry and logout. The other
 * sends requests through an OkHttp client whose last interceptor records the request and answers
 * with a chosen status. It checks which paths carry the session token and when a 401 expires the
 * session.
 */
package org.amnezia.awg.backend.session

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.amnezia.awg.backend.api.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {
    private class MemoryTokenStore(var token: String? = null) : TokenStore {
        override fun readToken() = token
        override fun writeToken(token: String) { this.token = token }
        override fun clearToken() { token = null }
    }

    private val user = User("1", "alice", null, false, null, null, null, null, null, null, null)

    @Test
    fun generationsKeepOldCredentialsFromExpiringANewerSession() = runBlocking {
        val manager = SessionManager(MemoryTokenStore("stored"))
        // A token already in the store at construction gives generation 1. saveAuthenticated moves
        // to a newer generation, which is read back rather than assumed.
        assertEquals(1L, manager.credentials()!!.generation)
        manager.saveAuthenticated("second", user)
        val second = manager.credentials()!!.generation
        // Expiring with an older generation returns false and leaves the session alone; only the
        // current generation expires it. Repeating that expiry then returns false because no
        // credentials remain.
        assertFalse(manager.expireIfGeneration(second - 1))
        assertTrue(manager.expireIfGeneration(second))
        assertTrue(manager.state.value is SessionState.SessionExpired)
        assertNull(manager.credentials())
        assertFalse(manager.expireIfGeneration(second))
        manager.logout()
        assertTrue(manager.state.value is SessionState.Anonymous)
        // After logout the state is Anonymous, and even a generation newer than any issued expires
        // nothing.
        assertFalse(manager.expireIfGeneration(second + 1))
    }

    /** Each request goes through the interceptor to a terminal step that answers [code]. */
    private fun send(manager: SessionManager, path: String, code: Int): Request {
        var sent: Request? = null
        val client = OkHttpClient.Builder()
            .addInterceptor(SessionAuthInterceptor("app-key", manager) { })
            .addInterceptor(Interceptor { chain ->
                sent = chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                    .body("{}".toResponseBody()).build()
            })
            .build()
        // The request arrives with its own Authorization header. The assertions therefore show the
        // interceptor either replacing it with the session token or removing it.
        client.newCall(Request.Builder().url("http://127.0.0.1/api/$path").header("Authorization", "Bearer caller").build())
            .execute().close()
        return sent!!
    }

    @Test
    fun interceptorSendsTheSessionTokenExceptOnPublicPathsAndExpiresOn401() = runBlocking {
        val manager = SessionManager(MemoryTokenStore())
        manager.saveAuthenticated("session-token", user)
        // The public paths include auth/register/ with a trailing slash, and tariffs. Each must go
        // out with the app key but with no Authorization header.
        for (path in listOf("auth/login", "auth/register/", "auth/forgot-password", "tariffs")) {
            val request = send(manager, path, 200)
            assertNull(path, request.header("Authorization"))
            assertEquals("app-key", request.header("X-App-Key"))
        }
        assertEquals("Bearer session-token", send(manager, "user/profile", 200).header("Authorization"))
        // A 401 on a public path expires nothing; on an authenticated one it expires the session.
        send(manager, "auth/login", 401)
        assertTrue(manager.state.value is SessionState.Authenticated)
        send(manager, "user/profile", 401)
        assertTrue(manager.state.value is SessionState.SessionExpired)
    }
}

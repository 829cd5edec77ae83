/*
 * Adds the app key header to every outgoing request and removes any Authorization header the
 * caller set. It then attaches a bearer token from the session manager unless the path is public.
 * After the call it logs the method, path, status, whether auth was sent, the session generation
 * and the fingerprint, but not the token. On a 401 it asks the session manager to expire the
 * generation that was used. An IOException is logged with a null status and then rethrown.
 */
package org.amnezia.awg.backend.session

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class SessionAuthInterceptor(
    private val appKey: String,
    private val sessionManager: SessionManager,
    private val logger: SafeRequestLogger = AndroidSafeRequestLogger
) : Interceptor {
    private companion object {
        const val APP_KEY_HEADER = "X-App-Key"
        const val AUTHORIZATION_HEADER = "Authorization"

        // Paths that are sent without bearer auth headers.
        val PUBLIC_PATHS = setOf("", "/")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Credentials are read once, so the header, the log and the 401 handling all use the same
        // generation. Public paths get null, which logs generation 0 and fingerprint "-".
        val credentials = if (requiresAuthentication(originalRequest.url.encodedPath)) sessionManager.credentials() else null

        val authenticatedRequestBuilder = originalRequest.newBuilder()
            .header(APP_KEY_HEADER, appKey)
            .removeHeader(AUTHORIZATION_HEADER)

        if (credentials != null) {
            authenticatedRequestBuilder.header(AUTHORIZATION_HEADER, "Bearer ${credentials.token}")
        }

        val authenticatedRequest = authenticatedRequestBuilder.build()

        try {
            val response = chain.proceed(authenticatedRequest)

            logger.log(
                SafeRequestLog(
                    endpoint = "${authenticatedRequest.method} ${authenticatedRequest.url.encodedPath}",
                    status = response.code,
                    hasAuthorization = authenticatedRequest.header(AUTHORIZATION_HEADER) != null,
                    sessionGeneration = credentials?.generation ?: 0,
                    tokenFingerprint = credentials?.fingerprint ?: "-"
                )
            )

            if (response.code == 401) {
                // The generation that was actually sent is passed along, not whatever the manager
                // holds now.
                credentials?.let { sessionManager.expireIfGeneration(it.generation) }
            }

            return response
        } catch (error: IOException) {
            logger.log(
                SafeRequestLog(
                    endpoint = "${authenticatedRequest.method} ${authenticatedRequest.url.encodedPath}",
                    status = null,
                    hasAuthorization = authenticatedRequest.header(AUTHORIZATION_HEADER) != null,
                    sessionGeneration = credentials?.generation ?: 0,
                    tokenFingerprint = credentials?.fingerprint ?: "-",
                    cancellationReason = error.message
                )
            )
            // The original exception is rethrown so callers still see the failure.
            throw error
        }
    }

    private fun requiresAuthentication(path: String): Boolean {
        // Trailing slashes are stripped, so "/api/tariffs/" matches "/tariffs", and "/" becomes
        // "", which is in PUBLIC_PATHS.
        val normalized = path.trimEnd('/')
        return normalized !in PUBLIC_PATHS &&
                !normalized.endsWith("/auth/login") &&
                !normalized.endsWith("/auth/register") &&
                !normalized.endsWith("/auth/forgot-password") &&
                !normalized.endsWith("/tariffs") &&
                !normalized.endsWith("/geoip")
    }
}

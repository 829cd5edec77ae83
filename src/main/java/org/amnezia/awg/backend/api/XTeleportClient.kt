/*
 * Builds, on first use, one shared OkHttp client, the Retrofit implementation of XTeleportApi on
 * top of it, and an AuthRepository whose gateway forwards login and register to that API. The
 * session auth interceptor and the repository share XTeleportSession.manager, so sign-in results
 * and request headers go through the same session state.
 */
package org.amnezia.awg.backend.api

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.amnezia.awg.backend.session.AuthGateway
import org.amnezia.awg.backend.session.AuthRepository
import org.amnezia.awg.backend.session.SessionAuthInterceptor
import org.amnezia.awg.backend.session.XTeleportSession
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object XTeleportClient {
    private const val BASE_URL = "https://service.example/api/"
    private const val APP_KEY = "APP_KEY_PLACEHOLDER"
    private val trafficStatsInterceptor = Interceptor { chain ->
        // Tag API traffic for the duration of the request, then restore the previous tag.
        val previousTag = TrafficStats.getThreadStatsTag()
        TrafficStats.setThreadStatsTag(4096)
        try {
            // The finally block restores the tag even when proceed throws, so the thread never
            // keeps this tag afterwards.
            chain.proceed(chain.request())
        } finally {
            TrafficStats.setThreadStatsTag(previousTag)
        }
    }

    private val httpClient: OkHttpClient by lazy {
        // Application interceptors run in the order added, so session handling wraps the tagging
        // interceptor and the network call.
        OkHttpClient.Builder()
            .addInterceptor(SessionAuthInterceptor(APP_KEY, XTeleportSession.manager))
            .addInterceptor(trafficStatsInterceptor)
            .build()
    }

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so an overriding property
     * value needs one.
     */
    val api: XTeleportApi by lazy {
        Retrofit.Builder()
            // The system property points a run or a test at a server on this machine.
            .baseUrl(System.getProperty("org.amnezia.awg.apiBaseUrl", BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(XTeleportApi::class.java)
    }

    val auth: AuthRepository by lazy {
        AuthRepository(
            object : AuthGateway {
                override suspend fun login(request: LoginRequest): AuthResponse = api.login(request)
                override suspend fun register(request: RegisterRequest): AuthResponse = api.register(request)
            },
            XTeleportSession.manager,
            XTeleportSession.userData
        )
    }
}

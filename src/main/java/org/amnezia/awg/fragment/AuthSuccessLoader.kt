package org.amnezia.awg.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import org.amnezia.awg.backend.api.XTeleportClient

/**
 * Loads the account and the tariffs in parallel after a successful login
 * and waits for both.
 */
internal class AuthSuccessLoader(private val fragment: TunnelListFragment) {
    suspend fun load(scope: CoroutineScope) {
        val account = scope.async { fragment.loadAccount(silent = true) }
        val tariffs = scope.async { XTeleportClient.api.getTariffs(token = "") }
        // Only failures from the tariffs call surface here; its result is discarded. load()
        // returns after both finish.
        account.await()
        tariffs.await()
    }
}

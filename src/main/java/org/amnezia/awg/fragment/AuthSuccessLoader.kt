package org.amnezia.awg.fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the account and the tariffs in parallel after a successful login
 * and waits for both.
 */
internal class AuthSuccessLoader(private val fragment: TunnelListFragment) {
    suspend fun load(scope: CoroutineScope) {
        val account = scope.async { fragment.refreshProfileNow() }
        val tariffs = scope.async { TariffRefreshTask().execute() }
        // TariffRefreshTask logs its own failures. load() returns after both finish.
        account.await()
        tariffs.await()
    }
}

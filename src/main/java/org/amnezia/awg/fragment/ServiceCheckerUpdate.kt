/*
 * Holds one service key and its availability, and passes both to the fragment to update the
 * service checker display.
 */
package org.amnezia.awg.fragment

import kotlinx.coroutines.CoroutineScope

internal class ServiceCheckerUpdate(
    private val fragment: TunnelListFragment,
    private val key: String,
    private val available: Boolean,
) {
    suspend fun run(scope: CoroutineScope) {
        fragment.updateServiceCheckerUI(key, available)
    }
}

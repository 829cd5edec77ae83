/*
 * Asks the fragment to show its remote key update dialog if the fragment's own checks allow it.
 */
package org.amnezia.awg.fragment

import kotlinx.coroutines.CoroutineScope

internal class RemoteConfigUpdateTask(private val fragment: TunnelListFragment) {

    suspend fun run(scope: CoroutineScope) {
        fragment.maybeShowRemoteKeyUpdateDialog()
    }
}

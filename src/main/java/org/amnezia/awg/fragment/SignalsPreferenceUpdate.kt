/*
 * Refreshes the fragment's mode display first and then shows its next signal, in that order.
 */
package org.amnezia.awg.fragment

import kotlinx.coroutines.CoroutineScope

internal class SignalsPreferenceUpdate(private val fragment: TunnelListFragment) {

    suspend fun run(scope: CoroutineScope) {
        fragment.updateModeUI()
        fragment.showNextSignal()
    }
}

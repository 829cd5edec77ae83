/*
 * Delegates to the fragment's refreshProfileNow, suspending until it completes.
 */
package org.amnezia.awg.fragment

internal class RefreshProfileTask(private val fragment: TunnelListFragment) {
    suspend fun execute() {
        fragment.refreshProfileNow()
    }
}

/*
 * Handles each session state from a flow. Anonymous states are ignored. Authentication clears the
 * fragment's flag for the expired-session dialog, and expiry is passed to the fragment's own
 * handler.
 */
package org.amnezia.awg.fragment

import kotlinx.coroutines.flow.FlowCollector

import org.amnezia.awg.backend.session.SessionState

internal class SessionStateCollector(private val fragment: TunnelListFragment) : FlowCollector<SessionState> {

    override suspend fun emit(state: SessionState) {
        when (state) {
            is SessionState.Anonymous -> Unit
            is SessionState.Authenticated -> {
                fragment.isSessionExpiredDialogShown = false
            }
            is SessionState.SessionExpired -> {
                fragment.handleSessionExpired()
            }
        }
    }
}

/*
 * Pure checks that combine user intent, switch state and actual connection state; each returns
 * true only when all of its inputs are true.
 */
package org.amnezia.awg.util

object ConnectionTransitionPolicy {
    fun shouldReconnectAfterModeChange(
        userWantsConnect: Boolean,
        switchChecked: Boolean,
        connectionActuallyActive: Boolean
    ): Boolean = userWantsConnect && switchChecked && connectionActuallyActive

    fun shouldRenderConnectedUi(
        userWantsConnect: Boolean,
        connectionActuallyActive: Boolean
    ): Boolean = userWantsConnect && connectionActuallyActive
}

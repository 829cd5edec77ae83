/*
 * Calls stopAll on the application's backend, suspending until it returns.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.Application

internal class StopAllBackendTask {
    suspend fun execute() {
        Application.getBackend().stopAll()
    }
}

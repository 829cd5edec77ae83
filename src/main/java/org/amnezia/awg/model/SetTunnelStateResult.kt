/*
 * Extension that sets an ObservableTunnel to the requested state on the IO dispatcher, passing its
 * loaded config to the backend and returning the state the backend reports.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel

suspend fun ObservableTunnel.setStateAsync(state: Tunnel.State): Tunnel.State = withContext(Dispatchers.IO) {
    Application.getBackend().setState(this@setStateAsync, state, getConfigAsync())
}

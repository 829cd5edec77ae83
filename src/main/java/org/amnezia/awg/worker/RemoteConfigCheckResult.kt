/*
 * Closed set of outcomes for a remote config check, so a when over it can be exhaustive.
 */
package org.amnezia.awg.worker

sealed interface RemoteConfigCheckResult {
    data class UpdateAvailable(val count: Int) : RemoteConfigCheckResult
    data object NoChanges : RemoteConfigCheckResult
    data class Unavailable(val detail: String) : RemoteConfigCheckResult
    data class Failed(val detail: String) : RemoteConfigCheckResult
}

package org.amnezia.awg.util

/**
 * Centralizes connection startup decisions.
 *
 * Compatibility builds never auto-connect.
 */
object ConnectionStartupPolicy {
    /**
     * Immediate availability retries are skipped in red alert mode and for Xray.
     */
    fun shouldUseImmediateAvailabilityRetry(isRedAlert: Boolean, isXray: Boolean): Boolean =
        !isRedAlert && !isXray

    /**
     * Only the Android 9 compatibility build skips auto-connect. The same rule applies after
     * authentication and on first launch.
     */
    fun shouldAutoConnectAfterAuthentication(isAndroid9CompatibilityBuild: Boolean): Boolean =
        !isAndroid9CompatibilityBuild

    fun shouldAutoConnectOnFirstLaunch(isAndroid9CompatibilityBuild: Boolean): Boolean =
        !isAndroid9CompatibilityBuild
}

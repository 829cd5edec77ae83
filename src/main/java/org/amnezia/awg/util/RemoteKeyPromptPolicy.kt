package org.amnezia.awg.util

/**
 * Allows the remote key prompt only for an added fragment with a new non-blank signature, and with
 * no dialog or update in progress.
 */
object RemoteKeyPromptPolicy {
    fun shouldShow(
        fragmentAdded: Boolean,
        pendingSignature: String?,
        lastPromptedSignature: String?,
        dialogShown: Boolean,
        updateApplying: Boolean,
        manualUpdateActive: Boolean
    ): Boolean {
        // Matching lastPromptedSignature stops one signature prompting twice.
        return fragmentAdded &&
            !pendingSignature.isNullOrBlank() &&
            pendingSignature != lastPromptedSignature &&
            !dialogShown &&
            !updateApplying &&
            !manualUpdateActive
    }
}

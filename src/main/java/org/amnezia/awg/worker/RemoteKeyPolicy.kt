/*
 * Decides whether to prompt about a discovered URL list, keyed by the list's SHA-256 hex
 * signature.
 */
package org.amnezia.awg.worker

import java.security.MessageDigest

object RemoteKeyPolicy {
    fun signature(urls: List<String>): String {
        // Order matters: the same URLs in another order give a different signature.
        val value = urls.joinToString(separator = "\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    fun shouldPrompt(
        discoveredUrls: List<String>,
        savedUrls: List<String>,
        pendingSignature: String?,
        declinedSignature: String?
    ): Boolean {
        // An empty list, or one equal to the saved list in the same order, never prompts.
        if (discoveredUrls.isEmpty() || discoveredUrls == savedUrls) return false
        val signature = signature(discoveredUrls)
        // Prompts only if this exact list is neither already pending nor declined.
        return signature != pendingSignature && signature != declinedSignature
    }
}

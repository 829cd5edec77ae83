package org.amnezia.awg.worker

import android.content.Context

import java.io.File

import org.amnezia.awg.orchestrator.Node
import org.amnezia.awg.orchestrator.NodeType

internal fun writeInstalledPayloads(
    t2Payloads: List<RemoteKeyUpdateManager.RemoteKeyPayload>,
    context: Context,
    aliases: MutableSet<String>,
    remoteDir: File,
    installedNodes: MutableList<Node>
) {
    // File names come from list position, so input order decides each payload's file.
    t2Payloads.forEachIndexed { index, payload ->
        val filename = "config${index + 1}.yaml"
        RemoteKeyUpdateManager.atomicWrite(File(remoteDir, filename), payload.content)
        aliases.add(filename)
        installedNodes.add(Node(payload.url, filename, NodeType.T2, payload.content, payload.countryCode))
    }
    // Only the first payload whose name mentions moscow also gets a fixed alias.
    t2Payloads.firstOrNull { it.filename.contains("moscow", ignoreCase = true) }?.let { moscow ->
        val moscowFilename = "russia_moscow.yaml"
        RemoteKeyUpdateManager.atomicWrite(File(remoteDir, moscowFilename), moscow.content)
        aliases.add(moscowFilename)
    }

    val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
    val previousAliases = prefs.getStringSet("INSTALLED_XRAY_ALIASES", emptySet()).orEmpty()
    // Deletes files from the previous run that were not rewritten now.
    previousAliases.filterNot(aliases::contains).forEach { stale ->
        val staleFile = File(remoteDir, stale)
        if (staleFile.isFile) {
            staleFile.delete()
        }
    }
    // Saved after cleanup, so a crash earlier leaves the old set for the next run.
    prefs.edit().putStringSet("INSTALLED_XRAY_ALIASES", aliases).apply()
}

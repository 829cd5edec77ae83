package org.amnezia.awg.worker

import android.content.Context

/**
 * Fetches one URL at a time, passing each URL's list position.
 */
private suspend fun downloadMigrationPayloads(
    urls: List<String>,
    manager: RemoteKeyUpdateManager,
    context: Context
): List<RemoteKeyUpdateManager.RemoteKeyPayload> = urls.mapIndexed { index, url ->
    manager.downloadPayload(context, index, url)
}

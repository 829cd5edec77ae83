package org.amnezia.awg.worker

import android.content.Context

/**
 * Fetches one URL at a time; results keep the order of urls.
 */
internal suspend fun downloadPayloads(
    urls: List<String>,
    manager: RemoteKeyUpdateManager,
    context: Context
): List<RemoteKeyUpdateManager.RemoteKeyPayload> = urls.mapIndexed { index, url ->
    manager.downloadPayload(context, index, url)
}

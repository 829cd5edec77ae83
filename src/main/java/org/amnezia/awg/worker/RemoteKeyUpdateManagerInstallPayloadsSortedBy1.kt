package org.amnezia.awg.worker

import java.util.Comparator

internal class RemoteKeyUpdateManagerInstallPayloadsSortedBy1<T>: Comparator<RemoteKeyUpdateManager.RemoteKeyPayload> {
	/**
	 * Case-sensitive filename order: uppercase letters sort before lowercase.
	 */
	override fun compare(a: RemoteKeyUpdateManager.RemoteKeyPayload, b: RemoteKeyUpdateManager.RemoteKeyPayload): Int = compareValues(a.filename, b.filename)
}

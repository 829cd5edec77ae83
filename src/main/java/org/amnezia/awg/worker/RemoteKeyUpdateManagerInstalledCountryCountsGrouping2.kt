package org.amnezia.awg.worker

import kotlin.collections.Grouping

internal class RemoteKeyUpdateManagerInstalledCountryCountsGrouping2(private val source: Iterable<RemoteKeySlot>): Grouping<RemoteKeySlot, Any?> {
	override fun sourceIterator(): Iterator<RemoteKeySlot> = source.iterator()
	/**
	 * Keys are countryCode values, so counting gives one entry per code.
	 */
	override fun keyOf(element: RemoteKeySlot): Any? = element.countryCode
}

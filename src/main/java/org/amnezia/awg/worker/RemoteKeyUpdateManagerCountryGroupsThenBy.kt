package org.amnezia.awg.worker

import java.util.Comparator

internal class RemoteKeyUpdateManagerCountryGroupsThenBy<T>(private val comparator: Comparator<RemoteKeyCountryGroup>): Comparator<RemoteKeyCountryGroup> {
	override fun compare(a: RemoteKeyCountryGroup, b: RemoteKeyCountryGroup): Int {
		val previousCompare = comparator.compare(a, b)
		// Ties on the first comparator fall back to country code order.
		return if (previousCompare != 0) previousCompare else compareValues(a.countryCode, b.countryCode)
	}
}

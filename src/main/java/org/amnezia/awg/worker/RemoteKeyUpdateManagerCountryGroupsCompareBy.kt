package org.amnezia.awg.worker

import java.util.Comparator

internal class RemoteKeyUpdateManagerCountryGroupsCompareBy<T>: Comparator<RemoteKeyCountryGroup> {
	override fun compare(a: RemoteKeyCountryGroup, b: RemoteKeyCountryGroup): Int {
		// false sorts before true, so groups with code ZZ come last.
		return compareValues(a.countryCode == "ZZ", b.countryCode == "ZZ")
	}
}

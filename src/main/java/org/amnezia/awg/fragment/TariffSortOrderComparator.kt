package org.amnezia.awg.fragment

import org.amnezia.awg.backend.api.TariffDto

// Tariffs without a sort order are ordered as 0
class TariffSortOrderComparator(
) : Comparator<TariffDto> {
    /**
     * Such tariffs tie with an explicit 0; e.g. orders null, 2, -1 sort as -1, null, 2.
     */
    override fun compare(o1: TariffDto, o2: TariffDto): Int = compareValues(
        o1.sort_order ?: 0,
        o2.sort_order ?: 0
    )
}

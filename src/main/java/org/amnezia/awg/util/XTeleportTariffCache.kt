/*
 * Holds the latest tariff list fetched by refresh. get returns null until a refresh succeeds, and
 * a failing fetch keeps the old list.
 */
package org.amnezia.awg.util

import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.XTeleportClient

/**
 * Кэш последнего загруженного списка тарифов XTeleport.
 */
object XTeleportTariffCache {
    @Volatile
    private var tariffs: List<TariffDto>? = null

    fun get(): List<TariffDto>? = tariffs

    suspend fun refresh(authorization: String?): List<TariffDto> {
        val list = XTeleportClient.api.getTariffs(authorization).toList()
        tariffs = list
        return list
    }
}

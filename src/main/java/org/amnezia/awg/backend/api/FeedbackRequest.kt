/*
 * Carries a country, a phone model and ten integer values: the same five services under fastServer
 * and totalMode prefixes.
 */
package org.amnezia.awg.backend.api

data class FeedbackRequest(
    val country: String,
    val phoneModel: String,
    val fastServerInternet: Int,
    val fastServerYoutube: Int,
    val fastServerTelegram: Int,
    val fastServerWhatsapp: Int,
    val fastServerSignal: Int,
    val totalModeInternet: Int,
    val totalModeYoutube: Int,
    val totalModeTelegram: Int,
    val totalModeWhatsapp: Int,
    val totalModeSignal: Int
)

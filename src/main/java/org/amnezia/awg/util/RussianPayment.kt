/*
 * Turns a euro price into a ruble payment link: a fetched daily EUR/RUB rate can feed
 * calculateRubles, whose rounded-up sum then goes into buildRussianPaymentUrl. Only the fetch does
 * network work, on the IO dispatcher; the other two functions reject bad input with
 * IllegalArgumentException.
 */
package org.amnezia.awg.util

import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the official Russian central-bank daily EUR/RUB rate for one euro,
 * rounded to whole rubles.
 */
suspend fun fetchEuroToRubles(): Int = withContext(Dispatchers.IO) {
    // The system property points a run or a test at this machine.
    val json = URL(System.getProperty("org.amnezia.awg.ratesUrl", CBR_DAILY_RATES_URL)).readText()
    val eur = JSONObject(json).getJSONObject("Valute").getJSONObject("EUR")
    // Value is quoted per Nominal units, so it is divided by Nominal; a missing Nominal counts as
    // 1, and zero is raised to 1.
    val nominal = eur.optInt("Nominal", 1).coerceAtLeast(1)
    (eur.getDouble("Value") / nominal).roundToInt()
}

fun calculateRubles(euroAmount: Double, euroToRubles: Int): Int {
    require(euroAmount >= 0.0) { "Euro amount must not be negative" }
    require(euroToRubles > 0) { "EUR/RUB rate must be positive" }
    // Rounds up so the sum never falls short: 9.99 euros at 95 gives 949.05, charged as 950.
    return ceil(euroAmount * euroToRubles).toInt()
}

fun buildRussianPaymentUrl(login: String, rubles: Int, type: String): String {
    require(login.isNotBlank()) { "Login must not be blank" }
    require(rubles > 0) { "Payment amount must be positive" }
    require(type in setOf("xpn", "esim", "rdp")) { "Unsupported payment type" }
    return "$RUSSIAN_PAYMENT_URL?name=${encode(login)}&sum=$rubles&type=${encode(type)}"
}

/**
 * Form encoding, so a space in the login becomes a plus sign.
 */
private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

private const val CBR_DAILY_RATES_URL = "https://www.cbr-xml-daily.ru/daily_json.js"
private const val RUSSIAN_PAYMENT_URL = "https://payments.example/pay/"

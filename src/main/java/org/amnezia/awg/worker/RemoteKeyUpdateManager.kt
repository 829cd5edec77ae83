package org.amnezia.awg.worker

import java.util.Locale

/**
 * Returns the first value that is an ISO two-letter country code after uppercasing, else null.
 */
fun selectIsoCountry(values: Sequence<String>): String? {
    return values.map { it.uppercase() }.firstOrNull { isIsoCountryCodeValue(it) }
}

private fun isIsoCountryCodeValue(value: String): Boolean {
    return value.length == 2 && value in Locale.getISOCountries()
}

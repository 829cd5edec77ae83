/*
 * Wraps one country string, the only field this request holds.
 */
package org.amnezia.awg.backend.api

data class CountryRequest(val country: String)

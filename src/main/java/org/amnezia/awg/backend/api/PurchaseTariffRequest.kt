/*
 * Wraps one tariff string, and equality compares that string alone, as with any data class.
 */
package org.amnezia.awg.backend.api

data class PurchaseTariffRequest(val tariff: String)

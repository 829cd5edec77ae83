/*
 * Groups card number, expiry and cvc as three required strings.
 */
package org.amnezia.awg.backend.api

data class CardDetails(val number: String, val expiry: String, val cvc: String)

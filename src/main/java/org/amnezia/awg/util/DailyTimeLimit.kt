/*
 * Picks a daily allowance in seconds, where unlimited status outranks guest status and -1 means no
 * limit; guests get 600 and registered free users 1200.
 */
package org.amnezia.awg.util

object DailyTimeLimit {
    const val UNLIMITED_SECONDS = -1
    const val GUEST_SECONDS = 10 * 60
    const val REGISTERED_FREE_SECONDS = 20 * 60

    fun secondsFor(hasUnlimitedXpn: Boolean, isGuest: Boolean): Int = when {
        hasUnlimitedXpn -> UNLIMITED_SECONDS
        isGuest -> GUEST_SECONDS
        else -> REGISTERED_FREE_SECONDS
    }
}

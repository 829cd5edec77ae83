/*
 * Shows a long toast saying the daily time limit is reached, then disconnects through the
 * fragment's tunnel switch.
 */
package org.amnezia.awg.fragment

import android.widget.Toast

internal suspend fun notifyDailyLimitReached(fragment: TunnelListFragment): Unit? {
    Toast.makeText(fragment.context, "Daily time limit reached.", Toast.LENGTH_LONG).show()
    // Yields null without disconnecting when the binding or its switch is null.
    return fragment.binding?.tunnelSwitch?.let { fragment.performDisconnect(it) }
}

/*
 * Only when the user wants a connection and the tunnel switch is checked, shows a
 * server-unreachable toast and, if fallback or red mode is on, rotates the connection.
 */
package org.amnezia.awg.fragment

import android.widget.Toast
import org.amnezia.awg.R

internal suspend fun notifyServerUnreachable(fragment: TunnelListFragment) {
    // A null binding or switch fails the check, so nothing happens.
    if (fragment.userWantsConnect && fragment.binding?.tunnelSwitch?.isChecked == true) {
        Toast.makeText(fragment.context, R.string.msg_server_unreachable, Toast.LENGTH_SHORT).show()
        if (fragment.isFallbackEnabled || fragment.isRedModeActive) {
            fragment.rotateConnection()
        }
    }
}

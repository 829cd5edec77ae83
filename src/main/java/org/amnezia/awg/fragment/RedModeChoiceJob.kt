/*
 * Counts down on an open dialog, rewriting its message once a second, and picks protocol T2 if no
 * choice has been made when the count ends. The shared choiceMade flag ties it to whatever else
 * records a choice.
 */
package org.amnezia.awg.fragment

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import java.util.concurrent.atomic.AtomicBoolean

import org.amnezia.awg.R

internal class RedModeChoiceJob(
    private val dialog: AlertDialog,
    private val fragment: TunnelListFragment,
    private val choiceMade: AtomicBoolean,
) {

    suspend fun run(scope: CoroutineScope) {
        // The message shows 3, then 2, then 1, each for one second, so the fallback runs about
        // three seconds after start.
        for (sec in 3 downTo 1) {
            dialog.setMessage(
                "${fragment.getString(R.string.red_mode_warning_msg)}\n\n" +
                    fragment.getString(R.string.red_alert_choice_message, sec)
            )
            delay(1000)
        }
        // fall back to T2 if no choice was made
        if (!choiceMade.get() && dialog.isShowing) {
            // The flag is set before the dialog is dismissed, so other code that checks it sees
            // that a choice already exists.
            choiceMade.set(true)
            dialog.dismiss()
            fragment.activateRedMode(TunnelListFragment.Protocol.T2)
        }
    }
}

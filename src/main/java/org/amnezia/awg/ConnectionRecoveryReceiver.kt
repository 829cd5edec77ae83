/*
 * Receives route-failure broadcasts and passes the carried connection generation to
 * ConnectionRecoveryCoordinator.recover on applicationScope. goAsync keeps the broadcast pending,
 * and the finally block releases it whether recovery returns or throws.
 */
package org.amnezia.awg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import org.amnezia.awg.util.applicationScope

/**
 * Handles ACTION_ROUTE_FAILED broadcasts by running connection recovery for the
 * failed `connection_generation`, keeping the broadcast alive until it finishes.
 */
class ConnectionRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including ACTION_FAILOVER_APPLIED, is ignored by this receiver.
        when (intent.action) {
            ACTION_ROUTE_FAILED -> handleRouteFailed(context, intent)
            else -> return
        }
    }

    private fun handleRouteFailed(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        // A broadcast without the extra yields generation 0.
        val generation = intent.getLongExtra(EXTRA_GENERATION, 0L)
        applicationScope.launch {
            try {
                // The application context is used because the receiver's context is not meant to
                // outlive onReceive, while the coroutine does.
                val appContext = context.applicationContext
                ConnectionRecoveryCoordinator.recover(
                    appContext,
                    generation
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION_ROUTE_FAILED = "org.amnezia.awg.ACTION_ROUTE_FAILED"
        const val ACTION_FAILOVER_APPLIED = "org.amnezia.awg.ACTION_FAILOVER_APPLIED"
        const val EXTRA_GENERATION = "connection_generation"
    }
}

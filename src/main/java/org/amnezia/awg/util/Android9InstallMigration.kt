/*
 * Resets stale VPN state once per install: runIfNeeded deletes matching tunnel configs and three
 * cache paths in filesDir, empties remote_config, and clears connection flags in xteleport_prefs.
 * VERSION is stored only after every deletion succeeds, so a failed or throwing run leaves no
 * marker and repeats in full on the next call.
 */
package org.amnezia.awg.util

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.io.deleteRecursively

object Android9InstallMigration {
    private const val TAG = "Android9Migration"
    private const val PREFS_NAME = "xteleport_prefs"
    private const val REMOTE_PREFS_NAME = "remote_config"
    private const val KEY_VERSION = "android9_compat_migration_version"
    private const val VERSION = 1

    /**
     * Matches names like client7.conf or russia_msk-1.conf, but not client.conf, because client
     * must be followed by at least one digit.
     */
    private val managedTunnel = Regex("^(?:client\\d+|russia_[A-Za-z0-9_-]+)\\.conf$")

    fun runIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_VERSION, 0) >= VERSION) return

        try {
            // Correct dirty state, not user settings.
            val removedTunnels = context.filesDir.listFiles().orEmpty()
                .filter { it.isFile && managedTunnel.matches(it.name) }
                .all { !it.exists() || it.delete() }
            // As with the tunnel files, all stops at the first failed delete and leaves the rest
            // for the retry; a path that is already gone counts as removed.
            val removedCaches = listOf(
                File(context.filesDir, "remote_keys"),
                File(context.filesDir, "clash"),
                File(context.filesDir, "clash_config")
            ).all { !it.exists() || it.deleteRecursively() }
            if (!removedTunnels || !removedCaches) {
                Log.e(TAG, "Could not remove stale VPN data; migration will retry")
                return
            }

            // Remote identity caches are also mutable stale state.
            context.getSharedPreferences(REMOTE_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
            // Uses the same key and file as ConnectionCommandStore, so its current() reports this
            // bumped generation.
            val generation = prefs.getLong("connection_generation", 0L) + 1L
            prefs.edit()
                .putInt(KEY_VERSION, VERSION)
                .putBoolean("user_wants_connect", false)
                .putBoolean("is_red_mode_active", false)
                .putBoolean("connection_command_should_run", false)
                .putLong("connection_generation", generation)
                .commit()

            Log.i(TAG, "Stale Android 9 VPN state reset; packaged configs will be reimported")
        } catch (e: Exception) {
            Log.e(TAG, "Android 9 compatibility migration failed; it will retry", e)
        }
    }

    internal fun isManagedTunnelFile(name: String): Boolean = managedTunnel.matches(name)
}

/*
 * Issues increasing connection generations, stored together with a should-run flag in
 * xteleport_prefs.
 */
package org.amnezia.awg.util

import android.content.Context

object ConnectionCommandStore {
    const val KEY_GENERATION = "connection_generation"
    const val KEY_COMMAND_SHOULD_RUN = "connection_command_should_run"

    /**
     * Synchronized plus a blocking commit means concurrent callers each get a distinct number, and
     * the value is on disk before it is returned.
     */
    @Synchronized
    fun next(context: Context, shouldRun: Boolean): Long {
        val preferences = context.applicationContext.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val generation = preferences.getLong(KEY_GENERATION, 0L) + 1L
        preferences.edit()
            .putLong(KEY_GENERATION, generation)
            .putBoolean(KEY_COMMAND_SHOULD_RUN, shouldRun)
            .commit()
        return generation
    }

    /**
     * Returns 0 before the first call to next.
     */
    fun current(context: Context): Long =
        context.applicationContext.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getLong(KEY_GENERATION, 0L)
}

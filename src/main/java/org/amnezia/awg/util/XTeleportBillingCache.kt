/*
 * Caches the last User and UserService list as one Gson-serialized snapshot, under its own key in
 * the same preferences file that saveEntitlements writes. load returns null when nothing is stored
 * or the JSON fails to parse, and clear removes only this key.
 */
package org.amnezia.awg.util

import android.content.Context
import com.google.gson.Gson
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

object XTeleportBillingCache {
    private const val PREFS_NAME = "xteleport_prefs"
    private const val KEY_BILLING_SNAPSHOT = "billing_snapshot_json"
    private val gson = Gson()

    data class BillingSnapshot(
        val user: User,
        val services: List<UserService>
    )

    fun save(context: Context, user: User, services: List<UserService>) {
        val snapshot = BillingSnapshot(user, services)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BILLING_SNAPSHOT, gson.toJson(snapshot))
            .apply()
    }

    fun load(context: Context): BillingSnapshot? {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BILLING_SNAPSHOT, null)
            ?: return null
        // Parse errors are swallowed, so a corrupt snapshot looks the same as no snapshot.
        return runCatching { gson.fromJson(json, BillingSnapshot::class.java) }.getOrNull()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_BILLING_SNAPSHOT)
            .apply()
    }
}

/*
 * Stores Signal objects as JSON in private shared preferences, next to a set of ids acknowledged
 * on the device but not yet marked synced. Reads and writes pass the list through activeSignals,
 * which prunes inactive, unstarted and expired entries. A pending id keeps its signal flagged
 * acknowledged across replace calls until markAcknowledgementSynced drops the id.
 */
package org.amnezia.awg.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import org.amnezia.awg.backend.api.Signal

object SignalStore {
    private const val PREFS = "xteleport_signals"
    private const val SIGNALS = "signals"
    private const val PENDING_ACK_IDS = "pending_ack_ids"
    private val gson = Gson()

    fun replace(context: Context, signals: List<Signal>, now: Instant = Instant.now()) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Ids in the pending set override the incoming list, so a newer copy without the flag
        // cannot undo a local acknowledgement.
        val pendingIds = preferences.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty()
        val filtered = activeSignals(signals, now).map { signal ->
            if (pendingIds.contains(signal.id)) signal.copy(acknowledged = true) else signal
        }
        preferences.edit()
            .putString(SIGNALS, gson.toJson(filtered))
            .apply()
    }

    fun active(context: Context, now: Instant = Instant.now()): List<Signal> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = preferences.getString(SIGNALS, null) ?: return emptyList()
        val type = object : TypeToken<List<Signal>>() {}.type
        // Unparseable JSON yields an empty list, and because the sizes then match, the bad stored
        // value is left in place rather than rewritten.
        val signals = runCatching<List<Signal>> { gson.fromJson(stored, type) }.getOrDefault(emptyList())
        val filtered = activeSignals(signals, now)
        // The list is written back only when something was pruned, so a plain read costs no disk
        // write.
        if (filtered.size != signals.size) {
            preferences.edit().putString(SIGNALS, gson.toJson(filtered)).apply()
        }
        return filtered
    }

    fun acknowledgeLocally(context: Context, id: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The ids are copied into a new set because the instance returned by getStringSet must not
        // be modified.
        val pendingIds = preferences.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty().toMutableSet()
        pendingIds.add(id)
        // active may write a pruned list first, and this edit then stores both keys together.
        val updated = active(context).map { signal ->
            if (signal.id == id) signal.copy(acknowledged = true) else signal
        }
        preferences.edit()
            .putStringSet(PENDING_ACK_IDS, pendingIds)
            .putString(SIGNALS, gson.toJson(updated))
            .apply()
    }

    fun pendingAcknowledgements(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(PENDING_ACK_IDS, emptySet())
            .orEmpty()
            .toSet()
    }

    fun markAcknowledgementSynced(context: Context, id: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pendingIds = preferences.getStringSet(PENDING_ACK_IDS, emptySet()).orEmpty().toMutableSet()
        pendingIds.remove(id)
        preferences.edit().putStringSet(PENDING_ACK_IDS, pendingIds).apply()
    }

    fun activeSignals(signals: List<Signal>, now: Instant = Instant.now()): List<Signal> =
        signals.filterNot { isUnavailable(it, now) }

    private fun isUnavailable(signal: Signal, now: Instant): Boolean {
        if (!signal.active) return true
        // A missing or unparseable start time counts as already started.
        val startsAt = signal.starts_at?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (startsAt != null && startsAt.isAfter(now)) return true
        val expiresAt = signal.expires_at?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // An expiry equal to now counts as expired, since isAfter is false for equal instants.
        return expiresAt != null && !expiresAt.isAfter(now)
    }
}

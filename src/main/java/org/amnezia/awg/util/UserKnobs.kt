/*
 * Exposes settings as flows over the Application's preferences DataStore; each emission maps the
 * stored preferences, and a missing dark-theme key reads as false.
 */
package org.amnezia.awg.util

import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.amnezia.awg.Application

/** Settings kept in the Application's "settings" DataStore. */
object UserKnobs {
    private val DARK_THEME = booleanPreferencesKey("dark_theme")

    val darkTheme: Flow<Boolean>
        get() = Application.get().preferencesDataStore.data.map { it[DARK_THEME] ?: false }
}

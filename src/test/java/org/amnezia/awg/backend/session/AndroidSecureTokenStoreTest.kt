/*
 * Plants a stored token value that cannot be decrypted in the secure session preferences. It then
 * checks that AndroidSecureTokenStore returns null, removes the entry, and leaves a SessionManager
 * built on that store without credentials.
 */
package org.amnezia.awg.backend.session

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidSecureTokenStoreTest {
    @Test
    fun unreadableTokenIsDroppedSoTheSessionStartsSignedOut() {
        val prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("xteleport_secure_session", Context.MODE_PRIVATE)
        // An IV and a ciphertext that no key wrote: the tag check fails.
        prefs.edit().putString("token_ciphertext", "AAAAAAAAAAAAAAAA:" + "A".repeat(43) + "=").commit()

        val store = AndroidSecureTokenStore(RuntimeEnvironment.getApplication())
        assertNull(store.readToken())
        // The unreadable entry is removed from the preferences, not merely skipped.
        assertFalse(prefs.contains("token_ciphertext"))
        assertNull(SessionManager(store).credentials())
    }
}

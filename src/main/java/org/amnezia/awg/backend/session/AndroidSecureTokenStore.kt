package org.amnezia.awg.backend.session

import android.content.Context

/** Persists the session token as ciphertext protected by an Android Keystore AES key. */
class AndroidSecureTokenStore(context: Context) : TokenStore {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher(KEY_ALIAS)

    /**
     * Returns null when nothing is stored. The Application reads the token at start, so any
     * decrypt or decode failure deletes the stored value instead of throwing.
     */
    override fun readToken(): String? {
        val encoded = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        return readOrDiscard(::discardUnreadableValue) { String(cipher.decrypt(encoded), Charsets.UTF_8) }
    }

    override fun writeToken(token: String) {
        val stored = preferences.edit()
            .putString(KEY_CIPHERTEXT, cipher.encrypt(token.toByteArray(Charsets.UTF_8)))
            .commit()
        check(stored) { "Unable to persist session token" }
    }

    override fun clearToken() {
        val removed = preferences.edit().remove(KEY_CIPHERTEXT).commit()
        check(removed) { "Unable to clear session token" }
    }

    private fun discardUnreadableValue() {
        preferences.edit().remove(KEY_CIPHERTEXT).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "xteleport_secure_session"
        const val KEY_CIPHERTEXT = "token_ciphertext"
        const val KEY_ALIAS = "xteleport_session_token_v1"
    }
}

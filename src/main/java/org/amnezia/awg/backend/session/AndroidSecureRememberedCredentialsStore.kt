/*
 * Stores one remembered login and password pair in private SharedPreferences, encrypted through
 * KeystoreCipher under a fixed alias. Writing encodes both strings into bytes, encrypts them and
 * commits synchronously; reading reverses that, passing readOrDiscard the decrypt step together
 * with a callback that deletes the stored value. Write and clear throw IllegalStateException when
 * the commit fails.
 */
package org.amnezia.awg.backend.session

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Persists login credentials as ciphertext protected by an Android Keystore AES key. */
class AndroidSecureRememberedCredentialsStore(context: Context) : RememberedCredentialsStore {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher(KEY_ALIAS)

    override fun read(): RememberedCredentials? {
        // With nothing stored, null is returned without touching the cipher.
        val encoded = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        return readOrDiscard(::discardUnreadableValue) { decode(cipher.decrypt(encoded)) }
    }

    override fun write(credentials: RememberedCredentials) {
        val stored = preferences.edit()
            .putString(KEY_CIPHERTEXT, cipher.encrypt(encode(credentials)))
            .commit()
        check(stored) { "Unable to persist remembered credentials" }
    }

    override fun clear() {
        val removed = preferences.edit().remove(KEY_CIPHERTEXT).commit()
        check(removed) { "Unable to clear remembered credentials" }
    }

    private fun encode(credentials: RememberedCredentials): ByteArray {
        val bytes = ByteArrayOutputStream()
        // writeUTF prefixes each string with a two-byte length, so a value over 65535 encoded
        // bytes throws UTFDataFormatException; decode reads the fields back in this same order.
        DataOutputStream(bytes).use { output ->
            output.writeUTF(credentials.login)
            output.writeUTF(credentials.password)
        }
        return bytes.toByteArray()
    }

    private fun decode(value: ByteArray): RememberedCredentials {
        DataInputStream(ByteArrayInputStream(value)).use { input ->
            return RememberedCredentials(login = input.readUTF(), password = input.readUTF())
        }
    }

    private fun discardUnreadableValue() {
        preferences.edit().remove(KEY_CIPHERTEXT).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "xteleport_secure_credentials"
        const val KEY_CIPHERTEXT = "credentials_ciphertext"
        const val KEY_ALIAS = "xteleport_remembered_credentials_v1"
    }
}

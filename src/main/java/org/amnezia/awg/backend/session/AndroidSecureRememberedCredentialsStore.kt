package org.amnezia.awg.backend.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Persists login credentials as ciphertext protected by an Android Keystore AES key. */
class AndroidSecureRememberedCredentialsStore(context: Context) : RememberedCredentialsStore {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored. Any decrypt or decode failure (lost key, altered or
     * malformed value) deletes the stored value, so later reads do not fail the same way again.
     */
    override fun read(): RememberedCredentials? {
        val encoded = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        return try {
            decode(decrypt(encoded))
        } catch (_: GeneralSecurityException) {
            discardUnreadableValue()
            null
        } catch (_: IllegalArgumentException) {
            discardUnreadableValue()
            null
        } catch (_: IllegalStateException) {
            discardUnreadableValue()
            null
        } catch (_: IOException) {
            discardUnreadableValue()
            null
        }
    }

    /**
     * The cipher picks a fresh IV per write. It is stored as "iv:ciphertext", both Base64 NO_WRAP,
     * whose alphabet has no ':'.
     */
    override fun write(credentials: RememberedCredentials) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(cipher.doFinal(encode(credentials)), Base64.NO_WRAP)
        val stored = preferences.edit()
            .putString(KEY_CIPHERTEXT, listOf(iv, ciphertext).joinToString(SEPARATOR))
            .commit()
        // commit is synchronous, so a failed write surfaces as IllegalStateException instead of
        // being lost silently.
        check(stored) { "Unable to persist remembered credentials" }
    }

    override fun clear() {
        val removed = preferences.edit().remove(KEY_CIPHERTEXT).commit()
        check(removed) { "Unable to clear remembered credentials" }
    }

    private fun decrypt(value: String): ByteArray {
        val parts = value.split(SEPARATOR, limit = 2)
        // Throws IllegalStateException, which read() catches and treats as unreadable.
        check(parts.size == 2) { "Invalid encrypted credentials value" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A 128-bit tag is used. A wrong key, IV or modified ciphertext makes doFinal throw a
        // GeneralSecurityException.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        return cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
    }

    /**
     * writeUTF prefixes each string with a 2-byte length. Over 65535 encoded bytes throws
     * UTFDataFormatException. Field order must match decode.
     */
    private fun encode(credentials: RememberedCredentials): ByteArray {
        val bytes = ByteArrayOutputStream()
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

    private fun getOrCreateKey(): SecretKey {
        // AndroidKeyStore must be loaded (with null) before lookups.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // A newly generated key cannot decrypt older ciphertext, so read() will discard it.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private fun discardUnreadableValue() {
        // The commit result is ignored; read() returns null either way.
        preferences.edit().remove(KEY_CIPHERTEXT).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "xteleport_secure_credentials"
        const val KEY_CIPHERTEXT = "credentials_ciphertext"
        /**
         * Changing the alias orphans the stored value: a new key is made and the old ciphertext is
         * discarded.
         */
        const val KEY_ALIAS = "xteleport_remembered_credentials_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SEPARATOR = ":"
    }
}

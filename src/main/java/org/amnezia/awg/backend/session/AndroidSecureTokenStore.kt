package org.amnezia.awg.backend.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Persists the session token as ciphertext protected by an Android Keystore AES key. */
class AndroidSecureTokenStore(context: Context) : TokenStore {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored. The Application reads the token at start, so any
     * decrypt or decode failure deletes the stored value instead of throwing.
     */
    override fun readToken(): String? {
        val encoded = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        return try {
            String(decrypt(encoded), Charsets.UTF_8)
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

    /** Stored as "iv:ciphertext", both Base64 NO_WRAP, with a fresh IV per write. */
    override fun writeToken(token: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        val stored = preferences.edit()
            .putString(KEY_CIPHERTEXT, listOf(iv, ciphertext).joinToString(SEPARATOR))
            .commit()
        check(stored) { "Unable to persist session token" }
    }

    override fun clearToken() {
        val removed = preferences.edit().remove(KEY_CIPHERTEXT).commit()
        check(removed) { "Unable to clear session token" }
    }

    private fun decrypt(value: String): ByteArray {
        val parts = value.split(SEPARATOR, limit = 2)
        check(parts.size == 2) { "Invalid encrypted token value" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        return cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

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
        preferences.edit().remove(KEY_CIPHERTEXT).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "xteleport_secure_session"
        const val KEY_CIPHERTEXT = "token_ciphertext"
        const val KEY_ALIAS = "xteleport_session_token_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SEPARATOR = ":"
    }
}

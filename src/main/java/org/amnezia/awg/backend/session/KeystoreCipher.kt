package org.amnezia.awg.backend.session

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

/** AES/GCM under an Android Keystore key, for the secure stores; values are "iv:ciphertext". */
internal class KeystoreCipher(private val keyAlias: String) {
    /**
     * The cipher picks a fresh IV per write. It is stored as "iv:ciphertext", both Base64 NO_WRAP,
     * whose alphabet has no ':'.
     */
    fun encrypt(plain: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP)
        return listOf(iv, ciphertext).joinToString(SEPARATOR)
    }

    fun decrypt(value: String): ByteArray {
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

    private fun getOrCreateKey(): SecretKey {
        // AndroidKeyStore must be loaded (with null) before lookups.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        // A newly generated key cannot decrypt older ciphertext, so read() will discard it.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SEPARATOR = ":"
    }
}

/**
 * Runs [read]; any decrypt or decode failure (lost key, altered or malformed value) calls
 * [discard] and reads as null, so later reads do not fail the same way again.
 */
internal inline fun <T> readOrDiscard(discard: () -> Unit, read: () -> T): T? = try {
    read()
} catch (_: GeneralSecurityException) {
    discard()
    null
} catch (_: IllegalArgumentException) {
    discard()
    null
} catch (_: IllegalStateException) {
    discard()
    null
} catch (_: IOException) {
    discard()
    null
}

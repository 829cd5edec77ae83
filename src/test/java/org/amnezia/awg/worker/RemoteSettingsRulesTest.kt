/*
 * Checks RemoteConfigSync.decryptUrl, which takes a key URL either as plain text or as an AES-GCM
 * sealed Base64 payload and requires https. Also checks RemoteKeyUpdateManager's slot counts,
 * which a stored count can raise but can't push below the built-in numbers.
 */
package org.amnezia.awg.worker

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteSettingsRulesTest {
    private val key = RemoteConfigSync.deriveKey("KEY_URL_PASSPHRASE_PLACEHOLDER")

    /**
     * Seals in the layout decryptUrl opens: a 12-byte IV, then the ciphertext with its 128-bit
     * tag, in Base64 without line breaks. The fixed IV makes the output repeatable.
     */
    private fun seal(text: String, with: ByteArray = key): String {
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(with, "AES"), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    @Test
    fun aKeyUrlIsTakenPlainOrDecryptedAndMustBeHttps() {
        // A plain https URL passes unchanged, and a sealed one decrypts to its URL.
        assertEquals("https://keys.example/a.conf", RemoteConfigSync.decryptUrl("https://keys.example/a.conf", key))
        assertEquals("https://keys.example/b.yaml", RemoteConfigSync.decryptUrl(seal("https://keys.example/b.yaml"), key))
        // The https rule holds for plain and decrypted URLs alike.
        assertThrows(IllegalArgumentException::class.java) { RemoteConfigSync.decryptUrl("http://keys.example/a.conf", key) }
        assertThrows(IllegalArgumentException::class.java) { RemoteConfigSync.decryptUrl(seal("ftp://keys.example/c"), key) }
        // Another key fails the GCM tag; a payload no longer than IV and tag is refused.
        assertThrows(Exception::class.java) { RemoteConfigSync.decryptUrl(seal("https://keys.example/d", RemoteConfigSync.deriveKey("other")), key) }
        // 28 bytes is exactly a 12-byte IV plus a 16-byte tag, which leaves no ciphertext, so the
        // payload is refused as too short.
        assertThrows(IllegalArgumentException::class.java) { RemoteConfigSync.decryptUrl(Base64.encodeToString(ByteArray(28), Base64.NO_WRAP), key) }
    }

    @Test
    fun slotCountsNeverFallBelowTheBuiltInLayout() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(2, RemoteKeyUpdateManager.availableT1SlotCount(context))
        assertEquals(3, RemoteKeyUpdateManager.availableT2SlotCount(context))
        // Stored counts come from the remote_config preferences: 5 raises T1 above its built-in 2,
        // while 1 leaves T2 at its built-in 3.
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putInt("INSTALLED_T1_COUNT", 5).putInt("INSTALLED_T2_COUNT", 1).commit()
        assertEquals(5, RemoteKeyUpdateManager.availableT1SlotCount(context))
        assertEquals(3, RemoteKeyUpdateManager.availableT2SlotCount(context))
    }
}

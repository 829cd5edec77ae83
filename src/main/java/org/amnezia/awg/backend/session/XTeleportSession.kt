/*
 * Holds one process-wide session manager, user-data repository and remembered-credentials manager,
 * built together by initialize from Android secure stores. initialize must run first, because each
 * accessor throws IllegalStateException through checkNotNull while its instance is null. The
 * repository wraps the same SessionManager instance that manager returns. logout reads both
 * accessors, so it also needs initialize first.
 */
package org.amnezia.awg.backend.session

import android.content.Context
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object XTeleportSession {
    /**
     * Volatile so threads that read through the accessors see the instances written inside the
     * synchronized initialize.
     */
    @Volatile
    private var sessionManagerInstance: SessionManager? = null

    @Volatile
    private var userDataRepositoryInstance: UserDataRepository? = null

    @Volatile
    private var rememberedCredentialsManagerInstance: RememberedCredentialsManager? = null

    @Synchronized
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun initialize(context: Context) {
        // Repeat calls return here, and only the session manager's presence is checked.
        if (sessionManagerInstance != null) {
            return
        }
        // Any of the declared exceptions thrown while building the stores propagates to the
        // caller.
        val tokenStore = AndroidSecureTokenStore(context)
        val manager = SessionManager(tokenStore)
        sessionManagerInstance = manager
        userDataRepositoryInstance = UserDataRepository(manager)
        val remembered = AndroidSecureRememberedCredentialsStore(context)
        rememberedCredentialsManagerInstance = RememberedCredentialsManager(remembered)
    }

    /**
     * Throws IllegalStateException with this message if initialize has not yet set the instance.
     */
    val manager: SessionManager
        get() = checkNotNull(sessionManagerInstance) { "XTeleportSession.initialize(context) must run before network access" }

    val userData: UserDataRepository
        get() = checkNotNull(userDataRepositoryInstance) { "XTeleportSession.initialize(context) must run before network access" }

    val rememberedCredentials: RememberedCredentialsManager
        get() = checkNotNull(rememberedCredentialsManagerInstance) { "XTeleportSession.initialize(context) must run before credentials access" }

    /**
     * Builds a new coordinator on each call.
     */
    suspend fun logout() {
        AccountSessionCoordinator(manager, userData).logout()
    }
}

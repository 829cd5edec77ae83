/*
 * Runs the AndroidX biometric prompt with weak biometrics or the device PIN, pattern or password,
 * and reports the outcome through a single Result callback. authenticate first checks availability
 * and answers HardwareUnavailable at once, without showing a prompt. Otherwise prompt events
 * arrive on the main thread and are mapped to Result types. isBiometricAvailable and
 * getBiometricStatus query the same authenticator set, the first as a yes/no gate and the second
 * as a short English label.
 */
package org.amnezia.awg.util

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.amnezia.awg.R

object BiometricAuthenticator {
    private const val TAG = "BiometricAuthenticator"
    /**
     * Including DEVICE_CREDENTIAL lets users with no enrolled biometrics pass with their screen
     * lock, and it means the prompt must not set a negative button.
     */
    private const val ALLOWED_AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Success carries the crypto object, which is null here because authenticate passes none to
     * the prompt.
     */
    sealed class Result {
        data class Success(val cryptoObject: BiometricPrompt.CryptoObject?) : Result()
        object Cancelled : Result()
        object HardwareUnavailable : Result()
        /**
         * code is null when the failure is a single rejected attempt rather than a prompt error.
         */
        data class Failure(val code: Int?, val message: CharSequence) : Result()
    }

    fun isBiometricAvailable(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate = biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS)
        // Any status other than success, including missing enrollment, counts as unavailable.
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The callback can fire more than once: each rejected attempt yields a Failure while the
     * prompt stays open, followed by a final Success or error result.
     */
    fun authenticate(dialogTitleRes: Int, fragment: Fragment, callback: (Result) -> Unit) {
        val context = fragment.requireContext()
        if (!isBiometricAvailable(context)) {
            callback(Result.HardwareUnavailable)
            return
        }

        val executor = ContextCompat.getMainExecutor(context)
        val biometricPrompt = BiometricPrompt(fragment, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.d(TAG, "Authentication error: code=$errorCode, message=$errString")
                    // Missing hardware or enrollment maps to HardwareUnavailable, dismissal by the
                    // user or the system maps to Cancelled, and any other code becomes a Failure
                    // with a formatted message.
                    val result = when (errorCode) {
                        BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_HW_NOT_PRESENT,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> Result.HardwareUnavailable
                        
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Result.Cancelled
                        
                        BiometricPrompt.ERROR_USER_CANCELED -> Result.Cancelled
                        
                        else -> Result.Failure(errorCode, fragment.getString(R.string.biometric_auth_error_reason, errString))
                    }
                    callback(result)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.w(TAG, "Authentication failed (invalid attempt)")
                    callback(Result.Failure(null, fragment.getString(R.string.biometric_auth_error)))
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.i(TAG, "Authentication succeeded")
                    callback(Result.Success(result.cryptoObject))
                }
            })

        // No confirmation tap is required after a passive biometric such as face unlock succeeds.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(fragment.getString(dialogTitleRes))
            .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
            .setConfirmationRequired(false)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    fun getBiometricStatus(context: Context): String {
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate = biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS)
        // The labels are fixed English text, not string resources; codes not listed here, such as
        // a required security update, read as Unknown.
        return when (canAuthenticate) {
            BiometricManager.BIOMETRIC_SUCCESS -> "Ready"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Hardware unavailable"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "Not enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "No hardware"
            else -> "Unknown"
        }
    }
}

/*
 * A bottom-sheet dialog lets the user log in or register and, in login mode, ask for password
 * recovery through one of several contact methods. The isRegistering flag is read from the
 * arguments in onCreate and flipped by the toggle button. It decides what updateUI shows, whether
 * the live password check runs, and which request the action button sends. After a successful
 * login or registration, the credentials are remembered, the parent TunnelListFragment gets the
 * user, and the dialog dismisses itself. In login mode with biometrics available and credentials
 * remembered, a biometric prompt opens automatically at most once per fragment instance, and on
 * success it fills the fields and clicks the action button for the user.
 */
package org.amnezia.awg.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.ForgotPasswordRequest
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.BiometricAuthenticator
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Build it through newInstance so the mode arrives in the arguments; a fragment made with the bare
 * constructor starts in login mode because onCreate falls back to false.
 */
class AuthDialogFragment : BottomSheetDialogFragment() {

    /**
     * The current mode. The toggle changes it without writing it back to the arguments, so a
     * recreated fragment starts again in the mode passed to newInstance.
     */
    private var isRegistering = false
    /**
     * Set just before the automatic prompt is posted. Switching to registration and back to login
     * inside the same instance therefore does not open the prompt a second time, though the button
     * still can.
     */
    private var biometricPromptShown = false

    companion object {
        private const val ARG_IS_REGISTERING = "arg_is_registering"

        /**
         * The mode travels in the arguments Bundle, which the framework keeps across fragment
         * recreation.
         */
        fun newInstance(isRegistering: Boolean): AuthDialogFragment {
            return AuthDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_REGISTERING, isRegistering)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no stored key, this resolves to false, which means login mode.
        isRegistering = arguments?.getBoolean(ARG_IS_REGISTERING) ?: false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.auth_dialog_fragment, container, false)
    }

    /**
     * All wiring is done here with local vals and local functions. The listeners and updateUI
     * capture these view references and the selectedMethod variable, and updateUI runs last to set
     * the initial screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(R.id.dialog_title)
        val registrationFields = view.findViewById<View>(R.id.registration_fields)

        val btnExpandRecommended = view.findViewById<TextView>(R.id.btn_expand_recommended)
        val recommendedMethodsContainer = view.findViewById<View>(R.id.recommended_methods_container)

        val btnExpandRecovery = view.findViewById<TextView>(R.id.btn_expand_recovery)
        val recoveryMethodsContainer = view.findViewById<View>(R.id.recovery_methods_container)
        
        val btnAction = view.findViewById<Button>(R.id.btn_action)
        val btnBiometricLogin = view.findViewById<View>(R.id.btn_biometric_login)
        val btnToggleMode = view.findViewById<TextView>(R.id.btn_toggle_mode)
        val btnForgotPassword = view.findViewById<TextView>(R.id.btn_forgot_password)
        val recoverySection = view.findViewById<View>(R.id.recovery_section)
        val etPassword = view.findViewById<EditText>(R.id.et_password)
        val etNickname = view.findViewById<EditText>(R.id.et_nickname)
        val tilPassword = view.findViewById<TextInputLayout>(R.id.til_password)

        // Password validation for registration
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The password is checked on every keystroke, but only in registration mode. Examples:
            // "" shows the gray requirement hint, "abc" shows the error, and "Abcdef1!" passes and
            // shows the check mark.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Login mode clears any leftover error, so a message from registration does not
                // stay after toggling.
                if (!isRegistering) {
                    tilPassword.error = null
                    return
                }

                val password = s.toString()
                if (password.isEmpty()) {
                    tilPassword.error = null
                    tilPassword.helperText = getString(R.string.auth_password_requirement)
                    tilPassword.setHelperTextColor(ColorStateList.valueOf(Color.GRAY))
                } else if (!isPasswordValid(password)) {
                    tilPassword.error = getString(R.string.auth_invalid_password_error)
                    tilPassword.helperText = getString(R.string.auth_password_requirement)
                    tilPassword.setHelperTextColor(ColorStateList.valueOf(Color.GRAY))
                } else {
                    tilPassword.error = null
                    tilPassword.helperText = "✓ " + getString(R.string.auth_password_requirement)
                    // Green marks a valid password; an empty or invalid one sets it back to gray.
                    tilPassword.setHelperTextColor(ColorStateList.valueOf(Color.GREEN))
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Recovery Section Components
        val recoveryInputSection = view.findViewById<View>(R.id.recovery_input_section)
        val tvRecoveryInstruction = view.findViewById<TextView>(R.id.recovery_instruction)
        val etRecoveryInput = view.findViewById<TextView>(R.id.et_recovery_input)
        val btnSubmitRecovery = view.findViewById<Button>(R.id.btn_submit_recovery)

        // Every visibility and label is recomputed from isRegistering alone, so calling this
        // repeatedly gives the same screen. The login branch hides the recovery section and its
        // input, which resets a half-finished recovery when the user toggles back.
        fun updateUI() {
            if (isRegistering) {
                title.text = getString(R.string.auth_register_title)
                view.findViewById<View>(R.id.dialog_subtitle).visibility = View.GONE
                registrationFields.visibility = View.VISIBLE
                btnAction.text = getString(R.string.auth_btn_register)
                btnToggleMode.text = getString(R.string.auth_already_registered)
                btnForgotPassword.visibility = View.GONE
                recoverySection.visibility = View.GONE
                tilPassword.helperText = getString(R.string.auth_password_requirement)
                tilPassword.setHelperTextColor(ColorStateList.valueOf(Color.GRAY))
                btnBiometricLogin.visibility = View.GONE
            } else {
                title.text = getString(R.string.auth_login_title)
                view.findViewById<View>(R.id.dialog_subtitle).visibility = View.VISIBLE
                registrationFields.visibility = View.GONE
                btnAction.text = getString(R.string.auth_btn_login)
                btnToggleMode.text = getString(R.string.auth_not_registered)
                btnForgotPassword.visibility = View.VISIBLE
                recoverySection.visibility = View.GONE 
                recoveryInputSection.visibility = View.GONE
                tilPassword.helperText = null
                tilPassword.error = null
                // Biometric availability and the remembered credentials are checked again each
                // time login mode is entered.
                updateBiometricLoginAvailability(btnBiometricLogin, view, etNickname, etPassword, btnAction)
            }
        }

        btnBiometricLogin.setOnClickListener {
            requestBiometricLogin(btnBiometricLogin, etNickname, etPassword, btnAction)
        }

        btnToggleMode.setOnClickListener {
            // The mode flips before updateUI runs, so the UI always shows the new mode.
            isRegistering = !isRegistering
            updateUI()
        }

        btnExpandRecommended.setOnClickListener {
            // The current visibility serves as the state. Collapsed shows ▼ and expanded shows ▲,
            // so the arrow always matches the container after a tap.
            val isVisible = recommendedMethodsContainer.visibility == View.VISIBLE
            recommendedMethodsContainer.visibility = if (isVisible) View.GONE else View.VISIBLE
            btnExpandRecommended.text = if (isVisible) getString(R.string.auth_recommended_recovery_title) + " ▼" else getString(R.string.auth_recommended_recovery_title) + " ▲"
        }

        btnExpandRecovery.setOnClickListener {
            val isVisible = recoveryMethodsContainer.visibility == View.VISIBLE
            recoveryMethodsContainer.visibility = if (isVisible) View.GONE else View.VISIBLE
            btnExpandRecovery.text = if (isVisible) getString(R.string.auth_optional_recovery_title) + " ▼" else getString(R.string.auth_optional_recovery_title) + " ▲"
        }

        // Only updateUI's login branch hides the recovery section again and brings the link back.
        btnForgotPassword.setOnClickListener {
            btnForgotPassword.visibility = View.GONE
            recoverySection.visibility = View.VISIBLE
        }

        // Shared between showRecoveryInput and the submit button. It stays null until a method
        // button is tapped.
        var selectedMethod: String? = null
        val tilRecoveryInput = view.findViewById<View>(R.id.til_recovery_input)

        // Crypto methods hide both the input and the submit button, so only the instruction text
        // appears; selectedMethod is still updated. Example: tapping USDT sets "usdt" and leaves
        // nothing to submit.
        fun showRecoveryInput(method: String, instructionRes: String, hint: String, isCrypto: Boolean) {
            selectedMethod = method
            recoveryInputSection.visibility = View.VISIBLE
            tvRecoveryInstruction.text = instructionRes
            
            if (isCrypto) {
                tilRecoveryInput.visibility = View.GONE
                btnSubmitRecovery.visibility = View.GONE
            } else {
                tilRecoveryInput.visibility = View.VISIBLE
                btnSubmitRecovery.visibility = View.VISIBLE
                etRecoveryInput.hint = hint
            }
        }

        view.findViewById<View>(R.id.btn_recovery_email).setOnClickListener {
            showRecoveryInput("email", getString(R.string.auth_instr_email), "Email", false)
        }
        view.findViewById<View>(R.id.btn_recovery_telegram).setOnClickListener {
            showRecoveryInput("telegram", getString(R.string.auth_instr_telegram), "@username", false)
        }
        view.findViewById<View>(R.id.btn_recovery_whatsapp).setOnClickListener {
            showRecoveryInput("whatsapp", getString(R.string.auth_instr_whatsapp), "+1 000 000 0000", false)
        }
        
        view.findViewById<View>(R.id.btn_recovery_usdt).setOnClickListener {
            showRecoveryInput("usdt", getString(R.string.auth_instr_crypto, "USDT TRC20"), "T...", true)
        }
        view.findViewById<View>(R.id.btn_recovery_solana).setOnClickListener {
            showRecoveryInput("solana", getString(R.string.auth_instr_crypto, "Solana"), "Wallet Address", true)
        }

        btnSubmitRecovery.setOnClickListener {
            // A blank handle is ignored silently, with no message to the user.
            val handle = etRecoveryInput.text.toString().trim()
            if (handle.isEmpty()) return@setOnClickListener

            val method = selectedMethod ?: "email" // Default fallback
            
            // The job runs in the fragment's lifecycleScope and is cancelled when the fragment is
            // destroyed. Rethrowing CancellationException keeps that cancellation from being shown
            // to the user as an error toast.
            lifecycleScope.launch {
                try {
                    val request = ForgotPasswordRequest(handle, method)
                    XTeleportClient.api.forgotPassword(request)
                    
                    Toast.makeText(context, getString(R.string.auth_recovery_sent), Toast.LENGTH_LONG).show()
                    dismiss()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The raw exception message is shown here; unlike the login flow, this path
                    // does no mapping to localized messages.
                    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        // Every field is read on each tap. The registration-only fields are read in login mode too
        // but go unused there.
        btnAction.setOnClickListener {
            val nickname = etNickname.text.toString().trim()
            // The trimmed password is both validated and sent. For example, "  Abcdef1! " is
            // checked and submitted as "Abcdef1!".
            val password = etPassword.text.toString().trim()
            val email = view.findViewById<TextView>(R.id.et_email).text.toString().trim()
            val telegram = view.findViewById<TextView>(R.id.et_telegram).text.toString().trim()
            val whatsapp = view.findViewById<TextView>(R.id.et_whatsapp).text.toString().trim()
            val usdt = view.findViewById<TextView>(R.id.et_usdt).text.toString().trim()
            val solana = view.findViewById<TextView>(R.id.et_solana).text.toString().trim()
            // The promo field is looked up with safe calls, so a missing view gives an empty
            // string.
            val promoCode = view.findViewById<TextView>(R.id.et_promo_code)?.text?.toString()?.trim() ?: ""

            tilPassword.error = null

            // This required-field check applies in both modes.
            if (nickname.isBlank() || password.isBlank()) {
                Toast.makeText(context, getString(R.string.auth_error_fill_fields), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Complexity is enforced only when registering, so a password that fails the rule can
            // still log in.
            if (isRegistering && !isPasswordValid(password)) {
                tilPassword.error = getString(R.string.auth_invalid_password_error)
                return@setOnClickListener
            }

            // The mode is taken now: a toggle while the request runs changes neither the message
            // nor whether the promo code is stored.
            val registering = isRegistering
            lifecycleScope.launch {
                try {
                    // Any locale other than Russian maps to "en". The value is sent only with a
                    // registration.
                    val lang = if (Locale.getDefault().language == "ru") "ru" else "en"

                    // Blank optional fields are sent as null rather than as empty strings.
                    val response = if (registering) {
                        XTeleportClient.auth.register(
                            RegisterRequest(
                                login = nickname,
                                email = email.takeIf { it.isNotBlank() },
                                password = password,
                                telegram_nickname = telegram.takeIf { it.isNotBlank() },
                                whatsapp = whatsapp.takeIf { it.isNotBlank() },
                                usdt_trc20 = usdt.takeIf { it.isNotBlank() },
                                sol_wallet = solana.takeIf { it.isNotBlank() },
                                language = lang,
                                promo_code = promoCode.takeIf { it.isNotBlank() }
                            )
                        )
                    } else {
                        XTeleportClient.auth.login(LoginRequest(nickname, password))
                    }
                    
                    // This step is reached only if the request did not throw, so the promo code is
                    // stored only after a successful registration.
                    if (registering && promoCode.isNotBlank()) {
                        val prefs = requireContext().getSharedPreferences("xteleport_prefs", android.content.Context.MODE_PRIVATE)
                        prefs.edit().putString("promo_code", promoCode).apply()
                    }

                    // This runs for both login and registration. The stored pair is what the
                    // biometric path loads later.
                    try {
                        XTeleportSession.rememberedCredentials.save(
                            login = nickname,
                            password = password,
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Remembering credentials is best-effort; login still succeeds
                    }

                    // Pass user data to parent
                    (parentFragment as? TunnelListFragment)?.onAuthSuccess(response.user)
                    
                    // The message uses the captured registering value rather than the live flag.
                    // dismiss follows so the toast still uses the fragment's context.
                    Toast.makeText(context, if (registering) getString(R.string.reg_success) else getString(R.string.auth_success), Toast.LENGTH_SHORT).show()
                    dismiss()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // HTTP errors are turned into text from the body's JSON "message" field by
                    // substring match. {"message":"invalid_credentials"} gives the localized
                    // invalid-credentials text. A null or non-JSON body makes the JSONObject
                    // constructor throw, which falls back to the exception message. IOException
                    // gets the network string.
                    val errorMsg = when (e) {
                        is HttpException -> {
                            // errorBody().string() consumes the body, so it is read exactly once
                            // here.
                            val error = e.response()?.errorBody()?.string()
                            try {
                                val msg = JSONObject(error ?: "").optString("message")
                                when {
                                    msg.contains("invalid_credentials") -> getString(R.string.auth_error_invalid_credentials)
                                    msg.contains("already_exists") -> getString(R.string.auth_error_already_exists)
                                    else -> msg.ifBlank { e.message ?: "Error" }
                                }
                            } catch (ignored: Exception) { e.message ?: "Error" }
                        }
                        is IOException -> getString(R.string.auth_error_network)
                        else -> getString(R.string.auth_error_unknown, e.message ?: "Unknown")
                    }
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The close button is looked up with a safe call and is wired only if the layout has it.
        view.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            dismiss()
        }

        // This runs after all listeners are set. In login mode it may start the credential load
        // and the automatic prompt.
        updateUI()
    }

    /**
     * The prompt is skipped in registration mode. On success, the remembered credentials load in
     * the view's lifecycle scope. isRegistering is checked again because the user may toggle while
     * the prompt is open. If credentials are missing, the button is hidden. Otherwise the fields
     * are filled and performClick runs the normal action path, including its validation and the
     * credential save.
     */
    private fun requestBiometricLogin(
        btnBiometricLogin: View,
        etNickname: EditText,
        etPassword: EditText,
        btnAction: Button,
    ) {
        if (isRegistering) return
        BiometricAuthenticator.authenticate(R.string.auth_biometric_title, this) { result ->
            when (result) {
                is BiometricAuthenticator.Result.Success -> {
                    viewLifecycleOwner.lifecycleScope.launch {
                        val credentials = XTeleportSession.rememberedCredentials.load()
                        if (credentials == null || isRegistering) {
                            Toast.makeText(
                                context,
                                R.string.auth_saved_credentials_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                            btnBiometricLogin.visibility = View.GONE
                            return@launch
                        }
                        etNickname.setText(credentials.login)
                        etPassword.setText(credentials.password)
                        btnAction.performClick()
                    }
                }
                // Cancelling leaves the button visible so the user can try again.
                BiometricAuthenticator.Result.Cancelled -> Unit
                BiometricAuthenticator.Result.HardwareUnavailable -> {
                    // The button is hidden only for the current view; updateUI's next login pass
                    // checks availability again.
                    btnBiometricLogin.visibility = View.GONE
                    Toast.makeText(
                        context,
                        R.string.auth_biometric_unavailable,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                is BiometricAuthenticator.Result.Failure -> {
                    // A Failure with a null code shows no toast.
                    if (result.code != null) {
                        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * The button is hidden immediately when registering or when biometrics are unavailable.
     * Otherwise the credentials load asynchronously, and the mode is checked again after the load
     * because the user may have toggled meanwhile. The button is shown only when credentials
     * exist, and only then is the one-time automatic prompt posted.
     */
    private fun updateBiometricLoginAvailability(
        btnBiometricLogin: View,
        view: View,
        etNickname: EditText,
        etPassword: EditText,
        btnAction: Button,
    ) {
        if (isRegistering || !BiometricAuthenticator.isBiometricAvailable(requireContext())) {
            btnBiometricLogin.visibility = View.GONE
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val credentials = XTeleportSession.rememberedCredentials.load()
            if (isRegistering) {
                return@launch
            }
            btnBiometricLogin.visibility =
                if (credentials != null) View.VISIBLE else View.GONE
            if (credentials != null && !biometricPromptShown) {
                biometricPromptShown = true
                // Posting moves the prompt to a later message on the UI thread instead of starting
                // it from inside the current coroutine step.
                view.post {
                    requestBiometricLogin(btnBiometricLogin, etNickname, etPassword, btnAction)
                }
            }
        }
    }

    /**
     * A valid password has at least 8 characters, at least one lowercase letter, one uppercase
     * letter, one digit, and one character that is neither a letter nor a digit; a space counts as
     * that last kind. "Passw0rd" fails because it lacks such a character, while "Passw0rd!"
     * passes.
     */
    private fun isPasswordValid(password: String): Boolean {
        // length counts UTF-16 chars, so a surrogate pair counts as two toward the minimum.
        if (password.length < 8) return false
        val hasLower = password.any { it.isLowerCase() }
        val hasUpper = password.any { it.isUpperCase() }
        val hasDigit = password.any { it.isDigit() }
        val hasSpecial = password.any { !it.isLetterOrDigit() }
        return hasLower && hasUpper && hasDigit && hasSpecial
    }
}

package org.amnezia.awg.fragment

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.UserDataState
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.worker.SignalSyncWorker

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null
    private var hasActiveTariff = false
    private var isGuestMode = true
    private var userName = "guest"
    private var userToken: String? = null
    private var usedSeconds = 0
    internal var userWantsConnect = false
    internal var isSessionExpiredDialogShown = false

    private fun logout() {
        lifecycleScope.launch {
            SignalSyncWorker.cancelAutomatic(requireContext())
            XTeleportSession.logout()
            try {
                XTeleportSession.rememberedCredentials.clear()
            } catch (error: CancellationException) {
                // Rethrow cancellation so the generic catch below cannot swallow it and keep the
                // logout coroutine running after the fragment's scope is cancelled.
                throw error
            } catch (_: Exception) {
                // A failure to clear remembered credentials does not stop the logout.
            }
            XTeleportBillingCache.clear(requireContext())

            isGuestMode = true
            userName = "guest"
            userToken = null
            hasActiveTariff = false
            userWantsConnect = false
            usedSeconds = 0
            // Persist the same guest values as the fields above, so the stored and in-memory state
            // agree.
            requireContext().getSharedPreferences("xteleport_prefs", 0).edit()
                .putBoolean("is_guest", true)
                .putString("user_name", "guest")
                .putBoolean("has_tariff", false)
                .putBoolean("hasUnlimitedXpn", false)
                .putBoolean("user_wants_connect", false)
                .putInt("used_seconds", 0)
                .apply()

            // Disconnect only after the account state is reset, then redraw the UI from those
            // reset fields.
            disconnectAll()
            updateUserInfoUI()
        }
    }

    fun onAuthSuccess(user: User) {
        // Precondition: the token must be saved before this runs. Otherwise this throws
        // IllegalStateException.
        val token = XTeleportSession.manager.currentToken()
            ?: error("Authenticated UI opened before accessToken was saved")
        val userId = user.id

        userName = user.login
        userToken = token
        isGuestMode = false
        isSessionExpiredDialogShown = false

        // Cached services are only reused when they belong to the same user.
        val cachedEntitlements = XTeleportBillingCache.load(requireContext())?.takeIf { it.user.id == userId }
        val services = cachedEntitlements?.services ?: emptyList()
        XTeleportSession.userData.setInitialUser(user, services)
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        XTeleportBillingCache.save(requireContext(), user, services)
        // Read from prefs only after saveEntitlements, the same order applyTariffState uses.
        hasActiveTariff = requireContext().getSharedPreferences("xteleport_prefs", 0)
            .getBoolean("hasUnlimitedXpn", false)

        requireContext().getSharedPreferences("xteleport_prefs", 0).edit()
            .putString("user_name", user.login)
            .putBoolean("is_guest", false)
            .apply()

        updateUserInfoUI()
        SignalSyncWorker.enqueueImmediate(requireContext())
        lifecycleScope.launch { refreshSignalsNow() }
        lifecycleScope.launch { supervisorScope { refreshProfileNow() } }

        binding?.tunnelSwitch?.setChecked(true)
        setTunnelState(null, true)
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", 0)
        // The flag is written before the dialog shows, so the prompt appears once even if it is
        // dismissed without a choice.
        if (!prefs.getBoolean("has_seen_voucher_prompt", false)) {
            prefs.edit().putBoolean("has_seen_voucher_prompt", true).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.voucher_prompt_title)
                .setMessage(R.string.voucher_prompt_msg)
                .setPositiveButton(R.string.voucher_prompt_btn_yes) { _, _ ->
                    BillingDialogFragment().show(childFragmentManager, "billing")
                }
                .setNegativeButton(R.string.voucher_prompt_btn_no, null)
                .show()
        }
    }

    /**
     * This reads the manager's token, not the userToken field, so it can still return a token
     * after handleSessionExpired has cleared the field.
     */
    fun getUserToken(): String? = XTeleportSession.manager.currentToken()

    fun getUserName(): String = userName

    private fun applyTariffState(user: User, services: List<UserService>) {
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        hasActiveTariff = requireContext().getSharedPreferences("xteleport_prefs", 0)
            .getBoolean("hasUnlimitedXpn", false)
        XTeleportBillingCache.save(requireContext(), user, services)
        
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", 0)
        val expiresAt = prefs.getString("premiumExpiresAt", null)
        NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiresAt)
    }

    fun refreshProfile() {
        lifecycleScope.launch { refreshProfileNow() }
    }

    private suspend fun refreshProfileNow() {
        // With no token there is no session to refresh, so the state is left unchanged.
        if (XTeleportSession.manager.currentToken() == null) return
        when (val state = XTeleportSession.userData.refresh(
            { XTeleportSession.api.profile() },
            { XTeleportSession.api.services() },
        )) {
            is UserDataState.Content -> {
                applyTariffState(state.data.user, state.data.services)
                updateUserInfoUI()
                updateBottomStatus()
            }

            is UserDataState.SessionExpired -> handleSessionExpired()
            is UserDataState.NetworkError -> Log.w(
                "TunnelList",
                "endpoint=user/profile,user/services generation=" +
                    "${XTeleportSession.manager.credentials()?.generation ?: 0L} state=NetworkError",
            )
            is UserDataState.Loading,
            UserDataState.Empty,
            -> Unit
        }
    }

    private fun handleSessionExpired() {
        // Skip if the fragment is detached, since requireContext would throw, or if a dialog is
        // already up.
        if (!isAdded || isSessionExpiredDialogShown) return
        isSessionExpiredDialogShown = true
        userToken = null
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setPositiveButton(R.string.session_expired_login) { _, _ ->
                AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                // The flag stays true while the session is still expired, so a second expiry
                // signal will not stack another dialog. It resets only once the state has left
                // SessionExpired.
                isSessionExpiredDialogShown = XTeleportSession.manager.state.value is SessionState.SessionExpired
            }
            .show()
    }

    fun applyRefreshedProfile(user: User, services: List<UserService>) {
        applyTariffState(user, services)
        updateUserInfoUI()
        updateBottomStatus()
    }

    fun showBillingDialog() {
        BillingDialogFragment().show(childFragmentManager, "billing")
    }

    companion object
}

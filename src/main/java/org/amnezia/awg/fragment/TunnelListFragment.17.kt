package org.amnezia.awg.fragment

import android.content.DialogInterface
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.util.ConnectionTransitionPolicy
import org.amnezia.awg.databinding.TunnelListFragmentBinding

class TunnelListFragment : Fragment() {

    // Режимы: Быстрый и Глубокий
    enum class Mode { FAST, HARD }
    enum class Protocol { T1, T2 }
    private var binding: TunnelListFragmentBinding? = null
    private var currentMode = Mode.FAST
    private var fastConfigIndex = 0
    private var hardConfigIndex = 0
    private var hasActiveTariff = false
    private var isRedModeActive = false
    private var redModeTransitionJob: Job? = null
    private var userWantsConnect = false
    private var isGuestMode = true
    private var activeProtocol = Protocol.T1
    private var isFallbackEnabled = true
    private var selectedCountry = "FR"
    private var selectedRussiaTunnelName = "russia_moscow"

    private fun selectCountry(country: String) {
        // 1. Выключаем любой активный 3-й уровень
        isRedModeActive = false
        // Picking a country leaves both red mode and fallback off.
        isFallbackEnabled = false
        
        // 2. Обновляем настройку
        selectedCountry = country
        applySelectedCountry()
        savePersistentData()
        updateModeUI()
        
        // 3. Переподключаемся
        if (binding?.tunnelSwitch?.isChecked == true) {
            lifecycleScope.launch {
                disconnectAll()
                kotlinx.coroutines.delay(600)
                connectWithActiveProtocol()
            }
        }
    }

    private fun showRedModeDialog() {
        // 1. АВТОРИЗАЦИЯ (3-Я СТУПЕНЬ ЗАБЛОКИРОВАНА)
        if (isGuestMode) {
            // Red mode stays off here, so the inline switch is resynced before the prompt.
            syncInlineRedModeSwitch()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_alert_auth_required_title)
                .setMessage(R.string.red_alert_auth_required_message)
                .setPositiveButton(R.string.red_alert_auth_login) { _, _ ->
                    AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
                }
                .setNegativeButton(R.string.red_alert_auth_register) { _, _ ->
                    AuthDialogFragment.newInstance(true).show(childFragmentManager, "auth")
                }
                .setNeutralButton(R.string.btn_cancel, null)
                .show()
            return
        }

        // 2. ПРОВЕРКА ТАРИФА
        if (!hasActiveTariff) {
            syncInlineRedModeSwitch()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.red_mode_premium_only_title)
                .setMessage(R.string.red_mode_premium_only_msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        // 3. ВЫБОР ПРОТОКОЛА
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.red_alert_choice_title)
            .setMessage(getString(R.string.red_mode_warning_msg) + "\n\n" + getString(R.string.red_alert_choice_message, 3))
            .setPositiveButton(R.string.red_alert_choice_total, null)
            .setNegativeButton(R.string.red_alert_choice_fast, null)
            .setCancelable(false)
            .create()

        dialog.show()

        // 4. ТАЙМЕР ВЫБОРА ПО УМОЛЧАНИЮ
        var choiceMade = false
        // Counts down from 3, one step per second, refreshing the message each time; after about 3
        // seconds with no choice, the locale decides: Russian gives T2, otherwise T1.
        var timeLeft = 3
        val guestJob = lifecycleScope.launch {
            while (isActive && timeLeft > 0) {
                delay(1000)
                timeLeft--
                dialog.setMessage(getString(R.string.red_mode_warning_msg) + "\n\n" + getString(R.string.red_alert_choice_message, timeLeft))
            }
            if (isActive && !choiceMade) {
                choiceMade = true
                if (!isRussianLocale()) {
                    dialog.dismiss()
                    activateRedMode(Protocol.T1)
                } else {
                    dialog.dismiss()
                    activateRedMode(Protocol.T2)
                }
            }
        }

        // Button listeners are set after show() because getButton returns null before the dialog
        // is shown. Positive picks T2 and negative picks T1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // choiceMade makes the timer and both buttons mutually exclusive, so activateRedMode
            // runs at most once per dialog.
            if (choiceMade) return@setOnClickListener
            choiceMade = true
            guestJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T2)
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            if (choiceMade) return@setOnClickListener
            choiceMade = true
            guestJob.cancel()
            dialog.dismiss()
            activateRedMode(Protocol.T1)
        }
    }

    fun activateRedMode(protocol: Protocol) {
        redModeTransitionJob?.cancel()
        // Cancels any earlier activation or deactivation first, so two transitions never run their
        // disconnect and connect steps interleaved.
        redModeTransitionJob = lifecycleScope.launch { try {
            val russiaTunnels = Application.getTunnelManager().getTunnels()
                .map { it.tunnelName }
                .filter { it.startsWith("russia_") }
            // With no tunnel whose name starts with "russia_", this falls back to "russia_moscow".
            val targetTunnel = russiaTunnels.randomOrNull() ?: "russia_moscow"

            isRedModeActive = true
            selectedRussiaTunnelName = targetTunnel
            activeProtocol = protocol
            userWantsConnect = true
            savePersistentData()
            updateModeUI()
            binding?.tunnelSwitch?.setCheckedInternal(true)
            updateBreakerState(Tunnel.State.UP)

            val disconnectJob = disconnectAll()
            disconnectJob.join()
            // The user may have switched off while the disconnect was running; in that case
            // nothing is reconnected.
            if (!userWantsConnect) return@launch
            
            connectWithActiveProtocol()
            // Запускаем фоновый мониторинг
            startFallbackMonitoring()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a newer transition ends this coroutine quietly
            // instead of being logged and rolling red mode back.
            throw e
        } catch (e: Exception) {
            Log.e("TunnelList", "Failed to activate Red Mode", e)
            isRedModeActive = false
            savePersistentData()
            syncInlineRedModeSwitch()
        }}
    }

    private fun deactivateRedMode() {
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        // Nothing to undo; only the switch is brought back in line with the state.
        if (!isRedModeActive) {
            syncInlineRedModeSwitch()
            return
        }

        // Evaluated before any red-mode state is reset below.
        val shouldReconnect = ConnectionTransitionPolicy.shouldReconnectAfterModeChange(
            userWantsConnect,
            binding?.tunnelSwitch?.isChecked == true,
            isConnectionActuallyActive()
        )

        isRedModeActive = false
        selectedRussiaTunnelName = "russia_moscow" // Сбрасываем на дефолт
        
        // Only FAST mode re-enables fallback and picks a fresh protocol and config index.
        if (currentMode == Mode.FAST) {
            isFallbackEnabled = true
            activeProtocol = if (isRussianLocale()) Protocol.T2 else Protocol.T1
            if (activeProtocol == Protocol.T2) {
                // hardConfigCount() and fastConfigCount() must be positive; random() on an empty
                // range throws.
                hardConfigIndex = (0 until hardConfigCount()).random()
            } else {
                fastConfigIndex = (0 until fastConfigCount()).random()
            }
        }
        savePersistentData()
        updateModeUI()

        if (shouldReconnect) {
            redModeTransitionJob = lifecycleScope.launch {
                val disconnectJob = disconnectAll()
                disconnectJob.join()
                if (!userWantsConnect) return@launch
                connectWithActiveProtocol()
            }
        } else {
            userWantsConnect = false
            binding?.tunnelSwitch?.setCheckedInternal(false)
            updateBreakerState(Tunnel.State.DOWN)
            savePersistentData()
        }
    }

    private suspend fun getRussiaTunnelNames(): List<String> {
        // Any failure while listing tunnels yields an empty list.
        return try {
            Application.getTunnelManager().getTunnels().map { it.tunnelName }.filter { it.startsWith("russia_") }
        } catch (e: Exception) { emptyList() }
    }

    private fun updateBottomStatus() {
    }

    companion object
}

package org.amnezia.awg.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NotificationHelper

// This file holds one section of the TunnelListFragment class. It covers the
// connection rotation, the fallback monitoring loop, the connectivity dialog,
// and the reachability checks. The members below are declared elsewhere in the class:
//   private fun isStrictRestrictionCountry(country: String): Boolean
//   private fun fastConfigCount(): Int
//   private fun hardConfigCount(): Int
//   private fun savePersistentData()
//   fun connectWithActiveProtocol()
//   fun disconnectAll(): Job
//   fun updateModeUI()
//   fun updateServiceCheckerUI(serviceKey: String, available: Boolean?)
//   private fun applySelectedCountry()
//   private suspend fun getRussiaTunnelNames(): List<String>
// Only the fields declared in this section are defined here.
class TunnelListFragment : Fragment() {
	private var binding: TunnelListFragmentBinding? = null

	enum class Protocol { T1, T2 }

	private var isRedModeActive = false

	private var isGuestMode = true

	private var activeProtocol = Protocol.T1
	private var hardConfigIndex = 0
	private var fastConfigIndex = 0

	private var usedSeconds = 0
	private var hasActiveTariff = false

	private var userWantsConnect = false
	private var isConnectivityDialogShown = false
	private var fallbackJob: Job? = null

	private lateinit var userCountry: String
	private var isFallbackEnabled = true
	private var selectedRussiaTunnelName: String = "russia_moscow"

	fun rotateConnection() {
		if (isRedModeActive) {
			lifecycleScope.launch {
				val tuns = getRussiaTunnelNames()
				if (tuns.size > 1) {
					var next = tuns.random()
					// Picks a name different from the current one, which needs at least two names.
					while (next == selectedRussiaTunnelName) { next = tuns.random() }
					selectedRussiaTunnelName = next
					savePersistentData()
					updateModeUI()
				}
				disconnectAll()
				// disconnectAll's Job is not joined, so this pause separates teardown from
				// reconnect.
				delay(800)
				connectWithActiveProtocol()
			}
			return
		}

		// With fallback off, indexes stay unchanged and only the country is reapplied.
		if (!isFallbackEnabled) {
			applySelectedCountry()
			lifecycleScope.launch {
				disconnectAll()
				delay(800)
				connectWithActiveProtocol()
			}
			return
		}

		if (isStrictRestrictionCountry(userCountry)) {
			if (activeProtocol == Protocol.T2) {
				// Each rotation moves to the next config of the active protocol. After its last
				// config, it switches to the other protocol at index 0. With 3 fast and 2 hard
				// configs, the order is fast 0,1,2, then hard 0,1, then fast 0. A count of 0
				// switches protocol straight away.
				if (hardConfigIndex < hardConfigCount() - 1) {
					hardConfigIndex++
				} else {
					activeProtocol = Protocol.T1
					fastConfigIndex = 0
				}
			} else {
				if (fastConfigIndex < fastConfigCount() - 1) {
					fastConfigIndex++
				} else {
					activeProtocol = Protocol.T2
					hardConfigIndex = 0
				}
			}
		} else {
			if (activeProtocol == Protocol.T1) {
				if (fastConfigIndex < fastConfigCount() - 1) {
					fastConfigIndex++
				} else {
					activeProtocol = Protocol.T2
					hardConfigIndex = 0
				}
			} else {
				if (hardConfigIndex < hardConfigCount() - 1) {
					hardConfigIndex++
				} else {
					activeProtocol = Protocol.T1
					fastConfigIndex = 0
				}
			}
		}
		savePersistentData()
		updateModeUI()
		NotificationHelper.showSystemNotification(requireContext(), "SERVER_CHANGE")
		lifecycleScope.launch {
			disconnectAll()
			delay(800)
			connectWithActiveProtocol()
		}
	}

	private fun startFallbackMonitoring() {
		// Cancelling the previous job keeps only one monitor running.
		fallbackJob?.cancel()
		fallbackJob = lifecycleScope.launch {
			// The 6 s wait gives the tunnel time to come up before probing. The monitor stops if
			// the user turned the switch off meanwhile.
			delay(6_000)
			if (!userWantsConnect || binding?.tunnelSwitch?.isChecked != true) return@launch
			val limit = DailyTimeLimit.secondsFor(hasActiveTariff, isGuestMode)
			// A limit of -1 means unlimited time.
			if (limit != -1 && usedSeconds >= limit) {
				withContext(Dispatchers.Main) { disconnectAll() }
				return@launch
			}
			val connected = withContext(Dispatchers.IO) { checkInternetConnectivity() }
			if (!connected) {
				withContext(Dispatchers.Main) { showConnectivityIssueDialog() }
			}
		}
	}

	fun showConnectivityIssueDialog() {
		// This flag stops dialogs from stacking. Every button and dismiss path resets it.
		if (isConnectivityDialogShown) return
		isConnectivityDialogShown = true
		MaterialAlertDialogBuilder(requireContext())
			.setTitle(org.amnezia.awg.R.string.traffic_issue_title)
			.setMessage(org.amnezia.awg.R.string.traffic_issue_msg)
			.setPositiveButton(org.amnezia.awg.R.string.change_server) { _, _ ->
				isConnectivityDialogShown = false
				rotateConnection()
			}
			.setNegativeButton(org.amnezia.awg.R.string.btn_cancel) { _, _ ->
				isConnectivityDialogShown = false
			}
			.setOnDismissListener { isConnectivityDialogShown = false }
			.show()
	}

	fun checkInternetConnectivity(): Boolean {
		val targets = listOf("cnn.com", "bbc.co.uk", "telegram.org")
		var success = 0
		for (host in targets) {
			try {
				val addr = InetAddress.getByName(host) ?: continue
				val s = Socket()
				s.connect(InetSocketAddress(addr, 80), 2500)
				s.close()
				success++
			} catch (_: Exception) {}
		}
		// At least two of the three hosts must accept a port-80 connect within 2.5 s each, so one
		// unreachable host is not treated as lost connectivity. This blocks for several seconds,
		// so callers run it on Dispatchers.IO.
		return success >= 2
	}

	private var lastServiceCheckTime = 0L

	private fun runServiceCheckers() {
		val now = System.currentTimeMillis()
		if (now - lastServiceCheckTime < 8000) return // Анти-спам: ограничение на 8 секунд
		lastServiceCheckTime = now

		// null marks each service as pending until its result arrives.
		updateServiceCheckerUI("x", null)
		updateServiceCheckerUI("youtube", null)
		updateServiceCheckerUI("instagram", null)
		updateServiceCheckerUI("telegram", null)

		lifecycleScope.launch(Dispatchers.IO) {
			val domains = mapOf(
				"x" to "x.com",
				"youtube" to "youtube.com",
				"instagram" to "instagram.com",
				"telegram" to "telegram.org"
			)

			for ((key, domain) in domains) {
				val isAvail = checkServiceAvailability(domain)
				withContext(Dispatchers.Main) {
					updateServiceCheckerUI(key, isAvail)
				}
			}
		}
	}

	/**
	 * Any failure, including DNS lookup, yields false.
	 */
	private fun checkServiceAvailability(domain: String): Boolean {
		return try {
			val addr = InetAddress.getByName(domain) ?: return false
			val s = Socket()
			s.connect(InetSocketAddress(addr, 443), 2000)
			s.close()
			true
		} catch (_: Exception) {
			false
		}
	}

}

package org.amnezia.awg.fragment

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding

class TunnelListFragment : Fragment() {
    private var binding: TunnelListFragmentBinding? = null
    private var isGuestMode = true
    private var hasActiveTariff = false
    private var userName = "guest"
    private var lastKnownState: Tunnel.State? = null
    private fun isConnectionActuallyActive(): Boolean {
        // The tunnel counts as active if the last seen state was UP or if either service is still
        // running. This holds even when lastKnownState is null or stale.
        return lastKnownState == Tunnel.State.UP ||
                isServiceRunning(ClashService::class.java) ||
                isServiceRunning(GoBackend.VpnService::class.java)
    }
    private fun applyResponsiveTypographyAndControls(isUltraCompact: Boolean, isCompact: Boolean) {
        val metrics = resources.displayMetrics
        val density = metrics.density
        val textScale = when {
            isUltraCompact -> 0.78f
            isCompact -> 0.90f
            else -> 1.0f
        }
        scaleTextRecursively(binding?.root, textScale)
        val compactHeight = if (isUltraCompact) 42 else 48
        // The dp value is converted to pixels and truncated, for example 48 * 2.75 = 132 px.
        val heightPx = (compactHeight * density).toInt()
        // Reassigning layoutParams, rather than only mutating them, makes the view request a new
        // layout. If the view has no params, the safe call leaves it unchanged.
        binding?.modeSwitchCard?.layoutParams = binding?.modeSwitchCard?.layoutParams?.apply { height = heightPx }

        binding?.protocolSwitchCard?.layoutParams = binding?.protocolSwitchCard?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnLangSelector?.layoutParams = binding?.btnLangSelector?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnRedMode?.layoutParams = binding?.btnRedMode?.layoutParams?.apply {
            height = heightPx
        }
        binding?.btnSupport?.layoutParams = binding?.btnSupport?.layoutParams?.apply {
            height = heightPx
        }
        val actionButtonHeightPx = ((if (isUltraCompact) 48 else 56) * density).toInt()
        binding?.btnLeftAction?.layoutParams = binding?.btnLeftAction?.layoutParams?.apply {
            height = actionButtonHeightPx
        }
        binding?.btnRightAction?.layoutParams = binding?.btnRightAction?.layoutParams?.apply {
            height = actionButtonHeightPx
        }
        // Padding is set only in ultra-compact mode. Leaving that mode does not restore the
        // earlier padding.
        if (isUltraCompact) {
            val horizontal = (6 * density).toInt()
            val vertical = (4 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(horizontal, vertical, horizontal, vertical)
        }
    }
    // The original text size is cached in a view tag so repeated scaling never compounds.
    private fun scaleTextRecursively(view: View?, multiplier: Float) {
        if (view == null) return
        if (view is TextView) {
            // The first text size seen is cached as the base. A size set on this view elsewhere
            // later is replaced by base * multiplier on the next pass.
            val base = view.getTag(org.amnezia.awg.R.id.tag_responsive_text_size) as? Float
                ?: view.textSize.also { view.setTag(org.amnezia.awg.R.id.tag_responsive_text_size, it) }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * multiplier)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                scaleTextRecursively(view.getChildAt(i), multiplier)
            }
        }
    }
    private fun updateUserInfoUI() {
        // The mode is read once so every branch below uses the same value.
        val guest = isGuestMode

        binding?.tvNickname?.text = if (guest) {
            getString(org.amnezia.awg.R.string.guest_mode)
        } else {
            userName.uppercase()
        }
        val daysLeft = if (!guest && hasActiveTariff) {
            // Mode 0 is Context.MODE_PRIVATE.
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", 0)
            val premiumExpiresAt = prefs.getString("premium_expires_at", null)

            if (!premiumExpiresAt.isNullOrEmpty()) {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                try {
                    // Only the first ten characters are parsed, so a longer timestamp is read by
                    // its date alone. It becomes midnight in the device's default time zone.
                    val date = sdf.parse(premiumExpiresAt.take(10))
                    val expiryMillis = date?.time ?: 0L
                    // A null parse result becomes 0 and then -1, the same value used for a missing
                    // date or a parse failure.
                    if (expiryMillis > 0) {
                        val diffMillis = expiryMillis - System.currentTimeMillis()
                        // Whole days are rounded up, so 36 hours left gives ceil(1.5) = 2 and any
                        // positive remainder under a day gives 1. Just past expiry, for example
                        // -12 hours, gives ceil(-0.5) = 0, which falls through to the else branch
                        // below.
                        kotlin.math.ceil(diffMillis.toDouble() / (1000 * 60 * 60 * 24)).toInt()
                    } else -1
                } catch (e: Exception) { -1 }
            } else -1
        } else -1
        when {
            guest -> {
                binding?.tvNotification?.text = getString(org.amnezia.awg.R.string.guest_mode_msg)
                binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
                binding?.btnRenew?.visibility = View.GONE
            }
            // The renew warning appears only for 1 to 3 days. The values 0, negative and -1 all
            // take the else branch.
            daysLeft in 1..3 -> {
                val message = if (daysLeft == 1) {
                    getString(org.amnezia.awg.R.string.billing_expires_tomorrow)
                } else {
                    getString(org.amnezia.awg.R.string.billing_expires_in_days, daysLeft)
                }
                binding?.tvNotification?.text = message
                binding?.tvNotification?.setTextColor(0xFFFF5252.toInt())
                binding?.btnRenew?.visibility = View.VISIBLE
                binding?.btnRenew?.setOnClickListener { showBillingDialog() }
            }
            else -> {
                binding?.tvNotification?.text = getString(org.amnezia.awg.R.string.status_premium_active)
                binding?.tvNotification?.setTextColor(0xFFAAAAAA.toInt())
                binding?.btnRenew?.visibility = View.GONE
            }
        }
        if (guest) {
            binding?.tvLeftActionBtn?.text = getString(org.amnezia.awg.R.string.btn_login_title)
            binding?.tvLeftActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_login_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFF00B4D8.toInt())
            binding?.ivLeftActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_login_door)
            binding?.ivLeftActionIcon?.setColorFilter(0xFF00B4D8.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(org.amnezia.awg.R.string.btn_register_title)
            binding?.tvRightActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_register_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivRightActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_action_add_white)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#3300E5FF"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#8000E5FF")
        } else {
            binding?.tvLeftActionBtn?.text = getString(org.amnezia.awg.R.string.btn_wallet_title)
            binding?.tvLeftActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_wallet_subtitle)
            binding?.tvLeftActionBtn?.setTextColor(0xFFFFFFFF.toInt())
            binding?.ivLeftActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_billing)
            binding?.ivLeftActionIcon?.setColorFilter(0xFFFFFFFF.toInt())
            binding?.btnLeftAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnLeftAction?.strokeColor = Color.parseColor("#1AFFFFFF")

            binding?.tvRightActionBtn?.text = getString(org.amnezia.awg.R.string.btn_logout_title)
            binding?.tvRightActionSubtitle?.text = getString(org.amnezia.awg.R.string.btn_logout_subtitle)
            binding?.tvRightActionBtn?.setTextColor(0xFFFF5252.toInt())
            binding?.ivRightActionIcon?.setImageResource(org.amnezia.awg.R.drawable.ic_action_delete)
            binding?.ivRightActionIcon?.setColorFilter(0xFFFF5252.toInt())
            binding?.btnRightAction?.setCardBackgroundColor(Color.parseColor("#2C2C2C"))
            binding?.btnRightAction?.strokeColor = Color.parseColor("#1AFFFFFF")
        }
        updateBottomStatus()
        updateDailyLimitStatus()
    }
}

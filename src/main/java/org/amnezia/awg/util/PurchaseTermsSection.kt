/*
 * Builds a vertical block for purchase dialogs containing an optional message, a terms checkbox
 * that starts checked, and a details text that starts hidden and has clickable web links. The
 * factory create is the only way to build an instance. The caller places view in a layout, reads
 * acceptance through isAccepted and subscribes with onAcceptanceChanged.
 */
package org.amnezia.awg.util

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.amnezia.awg.R

/**
 * The constructor is private, so instances come only from create.
 */
class PurchaseTermsSection private constructor(
    val view: View,
    private val checkBox: CheckBox,
    private val details: TextView
) {
    fun isAccepted(): Boolean = checkBox.isChecked

    /**
     * Replaces any earlier checked-change listener, because the checkbox holds only one. The
     * details are shown while the box is checked and hidden while it is not.
     */
    fun onAcceptanceChanged(listener: (Boolean) -> Unit) {
        checkBox.setOnCheckedChangeListener { _, checked ->
            details.visibility = if (checked) View.VISIBLE else View.GONE
            listener(checked)
        }
    }

    companion object {
        fun create(context: Context, message: CharSequence? = null): PurchaseTermsSection {
            val density = context.resources.displayMetrics.density
            // Converts dp to pixels and truncates the result: at a density of 2.75, dp(10) gives
            // 27.
            fun dp(value: Int): Int = (value * density).toInt()

            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, 0)
            }

            // A null, empty or whitespace-only message adds no text view.
            if (!message.isNullOrBlank()) {
                val messageView = TextView(context).apply {
                    text = message
                    setTextColor(Color.parseColor("#D8DEE6"))
                    textSize = 14f
                    setPadding(0, 0, 0, dp(8))
                }
                root.addView(messageView)
            }

            val checkBox = CheckBox(context).apply {
                text = context.getString(R.string.billing_purchase_terms_acknowledged)
                setTextColor(Color.parseColor("#B7C0CC"))
                textSize = 11f
                isChecked = true
                setPadding(0, 0, 0, 0)
            }
            root.addView(checkBox)

            val details = TextView(context).apply {
                text = context.getString(R.string.billing_purchase_terms_details)
                setTextColor(Color.parseColor("#98A5B3"))
                setLinkTextColor(Color.parseColor("#00D9F5"))
                textSize = 10f
                setLineSpacing(dp(1).toFloat(), 1f)
                setPadding(dp(34), dp(4), dp(4), dp(6))
                visibility = View.GONE
                // Links are found in the web-URL text, and the LinkMovementMethod set below lets
                // taps on those links reach them.
                autoLinkMask = Linkify.WEB_URLS
                linksClickable = true
                Linkify.addLinks(this, Linkify.WEB_URLS)
                movementMethod = LinkMovementMethod.getInstance()
            }
            root.addView(details)

            // This click listener flips the details' current visibility without looking at the
            // checked state.
            checkBox.setOnClickListener {
                details.visibility = if (details.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }

            return PurchaseTermsSection(root, checkBox, details)
        }
    }
}

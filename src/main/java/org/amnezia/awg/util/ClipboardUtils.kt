/*
 * Copies a text view's content to the clipboard and labels the clip with the hint of an input
 * field or the content description of any other text view. Confirmation comes from a Snackbar only
 * on older Android versions. Views that are not text views, and empty text, are ignored.
 */
package org.amnezia.awg.util

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import org.amnezia.awg.R

object ClipboardUtils {

    /**
     * Copies the text of a TextView to the clipboard.
     * Also shows a Snackbar for visual confirmation (for API < 33).
     */
    @JvmStatic
    fun copyTextView(view: View) {
        // TextInputEditText must be tested first because it is itself a TextView and would
        // otherwise match the second branch.
        val text = when (view) {
            is TextInputEditText -> {
                Pair(view.editableText, view.hint)
            }
            is TextView -> {
                Pair(view.text, view.contentDescription)
            }
            else -> return
        }

        if (text.first.isNullOrEmpty()) return
        
        val context = view.context
        val clipboard: ClipboardManager? = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        
        if (clipboard != null) {
            val label = text.second
            val clip = ClipData.newPlainText(label, text.first)
            clipboard.setPrimaryClip(clip)

            // For API < 33, show a Snackbar for confirmation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Snackbar.make(view, view.context.getString(R.string.copied_to_clipboard, label), Snackbar.LENGTH_LONG)
                        .show()
            }
        }
    }
}

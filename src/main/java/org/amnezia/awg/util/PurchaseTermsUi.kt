package org.amnezia.awg.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.amnezia.awg.R

/**
 * Shows a confirm dialog whose positive button is enabled only while the terms checkbox is
 * checked, and returns the dialog after it is on screen.
 */
fun showPurchaseConfirmationDialog(
    context: Context,
    title: CharSequence,
    message: CharSequence,
    positiveText: CharSequence,
    negativeText: CharSequence,
    onConfirmed: () -> Unit
): AlertDialog {
    val terms = PurchaseTermsSection.create(context, message)
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(terms.view)
        .setPositiveButton(positiveText, null)
        .setNegativeButton(negativeText, null)
        .create()

    // Buttons exist only once the dialog is shown, so wiring them here is the earliest point at
    // which getButton can return them.
    dialog.setOnShowListener {
        val confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        fun updateButton(accepted: Boolean) {
            confirmButton.isEnabled = accepted
            confirmButton.alpha = if (accepted) 1f else 0.45f
        }
        // Sets the starting state: the checkbox starts checked, so the button starts enabled and
        // fully opaque.
        updateButton(terms.isAccepted())
        terms.onAcceptanceChanged(::updateButton)
        confirmButton.setOnClickListener {
            if (terms.isAccepted()) {
                // The dialog is dismissed before onConfirmed runs.
                dialog.dismiss()
                onConfirmed()
            }
        }
    }

    dialog.show()
    // The custom background is applied after show, once the dialog's window is set up.
    dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    return dialog
}

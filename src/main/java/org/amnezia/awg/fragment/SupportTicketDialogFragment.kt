/*
 * Bottom sheet that collects a free-text support message and sends it with
 * createSupportTicketTolerant. It uses the user token supplied by the parent TunnelListFragment.
 * The send button checks for a token and a non-blank message before launching the request. On
 * success it shows a toast and dismisses. On failure it shows the exception message and leaves the
 * sheet open with the text intact.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

class SupportTicketDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.support_ticket_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view lookups are null-safe, so a layout missing a button just leaves it without a
        // listener.
        view.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.btn_attach_screenshot)?.setOnClickListener {
            Toast.makeText(context, "Screenshot attachment clicked (mock)", Toast.LENGTH_SHORT).show()
        }

        view.findViewById<Button>(R.id.btn_send_ticket)?.setOnClickListener {
            val parent = parentFragment as? TunnelListFragment
            // A missing parent, or one that is not a TunnelListFragment, yields an empty token,
            // which is then treated as not logged in.
            val token = parent?.getUserToken() ?: ""
            
            if (token.isEmpty()) {
                Toast.makeText(context, "Please login first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Trimmed so whitespace-only input counts as blank. A missing EditText gives null,
            // which is rejected too.
            val message = view.findViewById<EditText>(R.id.et_message)?.text?.toString()?.trim()
            if (message.isNullOrBlank()) {
                Toast.makeText(context, "Please describe your issue", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Runs on the fragment's lifecycle scope, so the request is cancelled if the fragment
            // is destroyed before it finishes.
            lifecycleScope.launch {
                try {
                    XTeleportClient.api.createSupportTicketTolerant("Bearer $token", SupportTicketRequest(message))
                    Toast.makeText(context, getString(R.string.support_success), Toast.LENGTH_SHORT).show()
                    dismiss()
                } catch (e: CancellationException) {
                    // Rethrown so cancellation does not surface as an error toast.
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}

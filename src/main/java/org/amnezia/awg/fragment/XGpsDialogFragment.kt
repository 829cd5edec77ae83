/*
 * A bottom sheet with a close button and two action buttons. Both action buttons open the same
 * nested dialog, which differs only in the text passed to it.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.R

class XGpsDialogFragment : com.google.android.material.bottomsheet.BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {
        // The view is not attached here because the fragment host adds it to the container.
        return inflater.inflate(R.layout.xgps_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe-call operator means a layout without this view skips the listener instead of
        // failing.
        view.findViewById<android.widget.Button>(R.id.btn_close)?.setOnClickListener {
            dismiss()
        }
        
        view.findViewById<android.view.View>(R.id.btn_enable_xgps)?.setOnClickListener {
            // This dialog is shown through the child fragment manager, so it belongs to this
            // sheet. Both buttons use the tag "final_release".
            FinalReleaseDialogFragment.newInstance("xGPS Activation").show(childFragmentManager, "final_release")
        }
        
        view.findViewById<android.view.View>(R.id.btn_select_location)?.setOnClickListener {
            FinalReleaseDialogFragment.newInstance("Location Selection").show(childFragmentManager, "final_release")
        }
    }
}

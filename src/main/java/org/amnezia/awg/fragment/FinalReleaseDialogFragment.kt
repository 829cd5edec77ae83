/*
 * Shows a dialog whose title is the feature name passed to newInstance; the OK and close buttons
 * both dismiss it.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import org.amnezia.awg.databinding.FinalReleaseDialogFragmentBinding

/** Tells that the named feature comes with the final release; both buttons close it. */
class FinalReleaseDialogFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FinalReleaseDialogFragmentBinding.inflate(inflater, container, false)
        // A missing argument shows an empty title.
        binding.dialogTitle.text = requireArguments().getString(ARG_FEATURE).orEmpty()
        binding.btnOk.setOnClickListener { dismiss() }
        binding.btnClose.setOnClickListener { dismiss() }
        return binding.root
    }

    companion object {
        private const val ARG_FEATURE = "feature"

        /**
         * The name travels in the arguments bundle, which the framework restores when it recreates
         * the fragment.
         */
        fun newInstance(feature: String) = FinalReleaseDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_FEATURE, feature) }
        }
    }
}

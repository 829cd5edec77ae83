/*
 * Exposes the ToggleSwitch before-change listener to layout binding expressions.
 */
package org.amnezia.awg.databinding

import androidx.databinding.BindingAdapter
import org.amnezia.awg.widget.ToggleSwitch

/** The adapters the layouts' binding expressions call. */
object BindingAdapters {
    /**
     * Data binding calls the adapter as a static method, which JvmStatic provides on the object.
     */
    @JvmStatic
    @BindingAdapter("onBeforeCheckedChanged")
    fun setOnBeforeCheckedChanged(view: ToggleSwitch, listener: ToggleSwitch.OnBeforeCheckedChangeListener?) {
        view.setOnBeforeCheckedChangeListener(listener)
    }
}

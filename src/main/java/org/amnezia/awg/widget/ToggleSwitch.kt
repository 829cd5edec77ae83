package org.amnezia.awg.widget

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A switch whose user toggles go to its OnBeforeCheckedChangeListener instead of changing the
 * state; the listener decides and sets the state with setCheckedInternal.
 */
class ToggleSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchMaterial(context, attrs) {
    private var isRestoringState = false
    private var listener: OnBeforeCheckedChangeListener? = null

    override fun onRestoreInstanceState(state: Parcelable) {
        isRestoringState = true
        super.onRestoreInstanceState(state)
        isRestoringState = false
    }

    override fun setChecked(checked: Boolean) {
        if (checked == isChecked) return
        val current = listener
        if (current == null || isRestoringState) super.setChecked(checked) else current.onBeforeCheckedChanged(this, checked)
    }

    /** Changes the state without telling the listener. */
    fun setCheckedInternal(checked: Boolean) {
        if (checked != isChecked) super.setChecked(checked)
    }

    fun setOnBeforeCheckedChangeListener(listener: OnBeforeCheckedChangeListener?) {
        this.listener = listener
    }

    fun interface OnBeforeCheckedChangeListener {
        fun onBeforeCheckedChanged(toggleSwitch: ToggleSwitch, checked: Boolean)
    }
}

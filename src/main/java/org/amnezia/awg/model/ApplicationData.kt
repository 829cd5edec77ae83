/*
 * Holds one app's icon, name and package, plus a selection flag that data binding can observe.
 * Setting the flag or calling toggleSelection notifies observers only when the value really
 * changes.
 */
package org.amnezia.awg.model

import android.graphics.drawable.Drawable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import org.amnezia.awg.databinding.Keyed

/**
 * Holder for per-application information with an observable selection state.
 */
class ApplicationData(
    /**
     * Returns application icon drawable.
     */
    val icon: Drawable,
    val name: String,
    val packageName: String,
    selected: Boolean
) : BaseObservable(), Keyed<String> {
    @get:Bindable
    var isSelected: Boolean = selected
        set(selected) {
            // The early return stops observers from being notified again when the value is
            // unchanged.
            if (this.isSelected == selected) return
            field = selected
            notifyPropertyChanged(37)
        }

    /**
     * The key uses the display name, while equals and hashCode use packageName.
     */
    override val key get() = name
    fun toggleSelection() {
        // This goes through the setter, so each toggle notifies observers.
        isSelected = !this.isSelected
    }

    /**
     * Equality ignores the icon, name and selection, so two entries for one package are equal
     * whatever their state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplicationData) return false
        return this.packageName == other.packageName
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    override fun toString(): String {
        return "ApplicationData(name='$name', packageName='$packageName', selected=$isSelected)"
    }
}

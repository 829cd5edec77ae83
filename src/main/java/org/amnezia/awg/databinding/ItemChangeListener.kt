/*
 * Keeps a ViewGroup's children in step with an ObservableList by inflating one data-bound layout
 * per item. setList swaps the observed list, moving the callback from the old list to the new one,
 * and rebuilds all children. Each list event is then turned into matching add, remove or rebind
 * calls on the container, with child index i standing for list position i. The callback holds the
 * listener only weakly, and on any event after the listener has been collected it unregisters
 * itself from the list.
 */
package org.amnezia.awg.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableList
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

class ItemChangeListener<T>(
    private val container: ViewGroup,
    private val layoutId: Int,
    private val fragment: Fragment?
) {
    /**
     * The list currently observed, or null when none is set.
     */
    private var list: ObservableList<T>? = null
    private val layoutInflater = LayoutInflater.from(container.context)
    /**
     * A single callback instance is reused across lists, so the removal from the old list matches
     * what was added.
     */
    private val callback = OnListChangedCallback(this)

    fun setList(newList: ObservableList<T>?) {
        list?.removeOnListChangedCallback(callback)
        list = newList
        newList?.let {
            it.addOnListChangedCallback(callback)
            // Calling onChanged directly builds the initial children; a null list clears the
            // container instead.
            callback.onChanged(it)
        } ?: container.removeAllViews()
    }

    private fun getView(position: Int, convertView: View?): View {
        // Reuses the binding already attached to convertView when one is given; otherwise it
        // inflates without attaching, since callers add the view at a chosen index.
        val binding = convertView?.let {
            DataBindingUtil.getBinding<ViewDataBinding>(it)
        } ?: DataBindingUtil.inflate<ViewDataBinding>(layoutInflater, layoutId, container, false)

        list?.let {
            // Data binding variable ids for the list, the item and the fragment
            binding.setVariable(5, it)
            binding.setVariable(22, it[position])
            binding.setVariable(16, fragment)
            // Applies the new variables at once, so the view shows the item before it is added.
            binding.executePendingBindings()

            return binding.root
        }
        // Reached only when no list is set.
        throw IllegalArgumentException("List cannot be null when binding item view")
    }

    private class OnListChangedCallback<T>(listener: ItemChangeListener<T>) :
        ObservableList.OnListChangedCallback<ObservableList<T>>() {
        /**
         * Weak, so being registered on the list does not keep the listener, its container and
         * fragment alive.
         */
        private val weakListener = WeakReference(listener)

        private val listener get() = weakListener.get()

        override fun onChanged(sender: ObservableList<T>) {
            // The listener was collected, so the callback detaches itself and ignores the event.
            val listener = listener ?: run {
                sender.removeOnListChangedCallback(this)
                return
            }

            // Full rebuild: clear, then one fresh view per item in list order.
            listener.container.removeAllViews()

            for (i in 0 until sender.size) {
                listener.container.addView(listener.getView(i, null))
            }
        }

        override fun onItemRangeChanged(
            sender: ObservableList<T>,
            positionStart: Int,
            itemCount: Int
        ) {
            val listener = listener ?: run {
                sender.removeOnListChangedCallback(this)
                return
            }

            // With positionStart 2 and itemCount 3, children 2, 3 and 4 are each removed and
            // rebound in place, reusing the old view's binding.
            for (i in positionStart until positionStart + itemCount) {
                val view = listener.container.getChildAt(i)
                listener.container.removeViewAt(i)
                listener.container.addView(listener.getView(i, view), i)
            }
        }

        override fun onItemRangeInserted(
            sender: ObservableList<T>,
            positionStart: Int,
            itemCount: Int
        ) {
            val listener = listener ?: run {
                sender.removeOnListChangedCallback(this)
                return
            }

            for (i in 0 until itemCount) {
                // With positionStart 1 and itemCount 2, new views go to indexes 1 and 2, and the
                // former child 1 shifts to index 3.
                listener.container.addView(listener.getView(positionStart + i, null), positionStart + i)
            }
        }

        override fun onItemRangeMoved(
            sender: ObservableList<T>,
            fromPosition: Int,
            toPosition: Int,
            itemCount: Int
        ) {
            val listener = listener ?: run {
                sender.removeOnListChangedCallback(this)
                return
            }

            // The moved views are collected first because removeViews shifts the indexes of later
            // children.
            val views = arrayOfNulls<View>(itemCount)
            for (i in 0 until itemCount) {
                views[i] = listener.container.getChildAt(fromPosition + i)
            }
            listener.container.removeViews(fromPosition, itemCount)
            for (i in 0 until itemCount) {
                listener.container.addView(views[i], i + toPosition)
            }
        }

        override fun onItemRangeRemoved(
            sender: ObservableList<T>,
            positionStart: Int,
            itemCount: Int
        ) {
            val listener = listener ?: run {
                sender.removeOnListChangedCallback(this)
                return
            }

            // Drops the same contiguous range of children that left the list.
            listener.container.removeViews(positionStart, itemCount)
        }
    }
}

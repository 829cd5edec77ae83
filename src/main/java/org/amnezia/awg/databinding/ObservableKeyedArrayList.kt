package org.amnezia.awg.databinding

import androidx.databinding.ObservableArrayList

/** An observable list whose items can also be looked up by key: list["client1"]. */
class ObservableKeyedArrayList<K, E : Keyed<out K>> : ObservableArrayList<E>() {
    operator fun get(key: K): E? = firstOrNull { it.key == key }
}

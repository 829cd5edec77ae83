package org.amnezia.awg.databinding

/** An item that a keyed list finds by its key. */
interface Keyed<K> {
    val key: K
}

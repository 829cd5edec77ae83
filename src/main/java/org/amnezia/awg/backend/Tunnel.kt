package org.amnezia.awg.backend

/** A named tunnel that a Backend brings up or down. */
interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    val name: String

    /** Called by the backend with each state it has moved the tunnel to. */
    fun onStateChange(newState: State)
}

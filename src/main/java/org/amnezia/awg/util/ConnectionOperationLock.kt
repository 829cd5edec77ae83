/*
 * One process-wide coroutine Mutex; it is not reentrant, so a holder must not lock it again.
 */
package org.amnezia.awg.util

import kotlinx.coroutines.sync.Mutex

/**
 * Serializes connect/disconnect/recovery transitions.
 */
object ConnectionOperationLock {
    val mutex = Mutex()
}

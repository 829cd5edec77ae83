/*
 * Enumerates the two recovery protocol values, T1 and T2.
 */
package org.amnezia.awg.util

enum class RecoveryProtocol {
    T1,
    T2
}

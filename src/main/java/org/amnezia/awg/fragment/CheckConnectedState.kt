/*
 * Suspends and returns the fragment's own internet connectivity check result unchanged.
 */
package org.amnezia.awg.fragment

internal suspend fun checkConnectedState(fragment: TunnelListFragment): Boolean = fragment.checkInternetConnectivity()

/*
 * Pluggable storage behind the credentials manager; a null read means no credentials were
 * returned.
 */
package org.amnezia.awg.backend.session

interface RememberedCredentialsStore {
    fun read(): RememberedCredentials?
    fun write(credentials: RememberedCredentials)
    fun clear()
}

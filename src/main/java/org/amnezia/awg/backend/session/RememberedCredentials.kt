package org.amnezia.awg.backend.session

/** The login and password that the quick login fills in again. */
data class RememberedCredentials(val login: String, val password: String)

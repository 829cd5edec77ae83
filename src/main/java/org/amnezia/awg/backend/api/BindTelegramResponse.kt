/*
 * Holds a nullable message and a required, non-null link string.
 */
package org.amnezia.awg.backend.api

data class BindTelegramResponse(val message: String?, val link: String)

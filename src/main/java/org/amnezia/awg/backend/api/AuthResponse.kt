/*
 * Holds the accessToken string and its User, mapped by Gson.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class AuthResponse(@SerializedName("accessToken") val accessToken: String, val user: User)

package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * OAuth token reply. expiresIn is in seconds.
 */
data class TraktToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("expires_in") val expiresIn: Long = 0L,
    val scope: String? = null
)

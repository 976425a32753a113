package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * OAuth token reply. expiresIn is in seconds and createdAt in epoch seconds.
 */
data class TraktToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_in") val expiresIn: Long = 0L,
    @SerializedName("created_at") val createdAt: Long = 0L,
    val scope: String? = null
)

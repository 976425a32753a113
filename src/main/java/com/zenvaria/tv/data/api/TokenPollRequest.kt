package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Body of oauth/device/token; Trakt names the device code just "code".
 */
data class TokenPollRequest(
    @SerializedName("code") val deviceCode: String,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String
)

package com.zenvaria.tv.data.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of oauth/device/code. The user enters userCode at verificationUrl; the app polls every
 * interval seconds until expiresIn seconds have passed.
 */
data class TraktDeviceCode(
    @SerializedName("device_code") val deviceCode: String = "",
    @SerializedName("user_code") val userCode: String = "",
    @SerializedName("verification_url") val verificationUrl: String = "",
    @SerializedName("expires_in") val expiresIn: Int = 0,
    val interval: Int = 0
)

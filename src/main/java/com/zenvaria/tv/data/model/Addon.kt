package com.zenvaria.tv.data.model

import com.zenvaria.tv.data.api.StremioXadarrExtensions

enum class AddonType {
    STREAM,
    SUBTITLE
}

data class Addon(
    val id: String,
    val url: String? = null,
    val type: AddonType = AddonType.STREAM,
    val isEnabled: Boolean = true,
    val manifest: AddonManifest? = null
)

data class AddonManifest(
    val xadarr: StremioXadarrExtensions? = null
)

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
    val xadarr: StremioXadarrExtensions? = null,
    val name: String? = null,
    val catalogs: List<AddonCatalog>? = null
)

/** One catalog an addon's manifest lists: its content type ("movie", "series"), id and shown name. */
data class AddonCatalog(
    val type: String,
    val id: String,
    val name: String? = null
)

package com.zenvaria.tv.data.api

/**
 * The addon manifest's group-blacklist extension; defaultPath may be absent or blank.
 */
data class StremioGroupBlacklistExtension(
    val defaultPath: String? = null
)

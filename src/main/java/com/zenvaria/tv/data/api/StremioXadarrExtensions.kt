/*
 * Pairs a list of extension strings with a group blacklist; each is null by default.
 */
package com.zenvaria.tv.data.api

data class StremioXadarrExtensions(
    val extensions: List<String>? = null,
    val groupBlacklist: StremioGroupBlacklistExtension? = null
)

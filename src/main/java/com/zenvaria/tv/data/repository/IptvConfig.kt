package com.zenvaria.tv.data.repository

/** One IPTV playlist of a profile: an M3U (or Xtream get.php) URL and its XMLTV guide URLs. */
data class IptvPlaylistEntry(
    val id: String,
    val name: String,
    val m3uUrl: String,
    val epgUrl: String = "",
    val epgUrls: List<String> = emptyList(),
    val enabled: Boolean = true
)

/** The active profile's IPTV settings as stored (URLs decrypted). */
data class IptvConfig(
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val stalkerPortalUrl: String = "",
    val stalkerMacAddress: String = "",
    val playlists: List<IptvPlaylistEntry> = emptyList()
) {
    /** Everything that decides which channels and guides load; equal signatures load the same data. */
    fun syncSignature(): String = listOf(
        m3uUrl.trim(), epgUrl.trim(), stalkerPortalUrl.trim(), stalkerMacAddress.trim(),
        playlists.joinToString("|") { "${it.id},${it.enabled},${it.m3uUrl.trim()},${it.epgUrl.trim()},${it.epgUrls.joinToString(",")}" }
    ).joinToString("\n")
}

/** Progress of a channel load: a message and an optional percent. */
data class IptvLoadProgress(val message: String, val percent: Int? = null)

/** What the Live TV screen remembers between visits. */
data class IptvTvSessionState(
    val lastChannelId: String = "",
    val lastGroupName: String = "",
    val lastFocusedZone: String = "",
    val hasOpenedBefore: Boolean = false
)

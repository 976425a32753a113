package com.zenvaria.tv.data.repository

/** One profile's IPTV settings as the cloud payload carries them (URLs in plain text). */
data class IptvCloudProfileState(
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val playlists: List<IptvPlaylistEntry> = emptyList(),
    val favoriteGroups: List<String> = emptyList(),
    val favoriteChannels: List<String> = emptyList(),
    val hiddenGroups: List<String> = emptyList(),
    val groupOrder: List<String> = emptyList(),
    val tvSession: IptvTvSessionState = IptvTvSessionState()
)

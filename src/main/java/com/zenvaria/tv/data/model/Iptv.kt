/*
 * Plain IPTV data: channels, programme slots bounded by UTC epoch milliseconds, a per-channel view
 * of current and coming programmes, and one snapshot that bundles channels, grouping, guide data
 * and group or channel preferences.
 */
package com.zenvaria.tv.data.model

data class IptvChannel(
    val id: String,
    val group: String = "",
    val name: String = "",
    val streamUrl: String = "",
    val logoUrl: String? = null,
    val epgId: String? = null,
    val number: Int? = null,
    val country: String? = null
)

/**
 * Start and end are UTC epoch milliseconds; desc may be null.
 */
data class IptvProgram(
    val title: String,
    val desc: String?,
    val startUtcMillis: Long,
    val endUtcMillis: Long
)

data class IptvNowNext(
    val now: IptvProgram? = null,
    val next: IptvProgram? = null,
    val later: IptvProgram? = null,
    val upcoming: List<IptvProgram> = emptyList(),
    val recent: List<IptvProgram> = emptyList()
)

/**
 * Every field defaults to empty, so IptvSnapshot() means no data is loaded.
 */
data class IptvSnapshot(
    val channels: List<IptvChannel> = emptyList(),
    val groups: Map<String, List<IptvChannel>> = emptyMap(),
    val nowNext: Map<String, IptvNowNext> = emptyMap(),
    val favoriteGroups: List<String> = emptyList(),
    val favoriteChannels: List<String> = emptyList(),
    val hiddenGroups: List<String> = emptyList(),
    val newGroups: List<String> = emptyList(),
    val removedGroups: List<String> = emptyList(),
    val groupOrder: List<String> = emptyList()
)
